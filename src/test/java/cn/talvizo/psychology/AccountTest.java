/*
 * Robolectric tests that drive the account screens through clicks and typing, then check toasts,
 * views, preferences, TalvizoContext and the server's stored account. Each screen is built by open
 * and its controller kept in screens, so cover, uncover, turn and next can move screens through
 * the lifecycle as a device would. Intents a screen starts are taken from the application's queue
 * with next and opened explicitly, and results are handed back with receiveResult. Camera, gallery
 * and crop apps are played by the test with java.awt images written through the content resolver.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cn.talvizo.psychology.utils.PrivacyActivity2;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.UnsubscribeActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 3 to 9: register, reset a password, the agreement and help pages, the profile, the avatar, log out
 * and delete the account, against the server stand-in; then the checks the account screens make.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Maps each live screen to its controller, keyed by the current instance, so turn and next
     * replace or drop entries as screens are recreated or destroyed.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    /**
     * Screens already paused and stopped by cover, so next destroys them without stepping through
     * pause and stop a second time.
     */
    private final Set<Activity> covered = new HashSet<>();

    /** Starts a screen and keeps its controller, so that a screen opened over it can cover it as on a device. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        // The class is read from the intent's component, so an intent with only an action fails
        // here with a NullPointerException; setup runs the screen up to resumed and visible. An
        // unknown class becomes an AssertionError so callers need no checked exception.
        try {
            ActivityController<T> controller = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Another screen covers this one: it stops, and hears the bus no more. */
    private void cover(Activity screen) {
        // The screen must come from open or mainScreen, or screens.get returns null.
        screens.get(screen).pause().stop();
        covered.add(screen);
    }

    private void uncover(Activity screen) {
        screens.get(screen).start().resume();
        covered.remove(screen);
    }

    /** The phone is turned: Android recreates the screen from the state it saved. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T turn(T screen) {
        // recreate yields a new activity; callers must go on with the returned one, since the old
        // key is dropped.
        ActivityController<?> controller = screens.remove(screen).recreate();
        screens.put(controller.get(), controller);
        return (T) controller.get();
    }

    /**
     * The next screen started for this class or action, passing over others (permission and Bluetooth requests).
     * The screens that finished meanwhile go, as Android destroys them once the next one shows.
     */
    private Intent next(String classOrAction) {
        // A one-slot array because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains started intents until one matches by action or by component class; those
            // before it are discarded, and those after it stay queued for the next call.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (classOrAction.equals(i.getAction())
                        || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Iterates over a copy so that removing from screens inside the loop is allowed.
        for (Activity screen : new ArrayList<>(screens.keySet())) {
            if (screen.isFinishing()) {
                ActivityController<?> controller = screens.remove(screen);
                (covered.remove(screen) ? controller : controller.pause().stop()).destroy();
            }
        }
        return found[0];
    }

    private static String text(Activity screen, int id) {
        // The id must name a TextView or a subclass such as a Button or EditText, or the cast
        // fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle(0);
    }

    /** A button of the open image chooser (take a photo, choose one, cancel). */
    private static void chooseImage(FragmentActivity screen, int button) {
        // Idling first lets the dialog fragment's pending show commit, since findFragmentByTag
        // only finds committed fragments.
        idle(0);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("select_image"))
                .requireView().findViewById(button).performClick();
        idle(0);
    }

    /** An account another device registered. */
    private void account(String username, String password, String phone) throws IOException {
        // Same as the five-argument form with gender 男.
        account(username, password, phone, "男");
    }

    private void account(String username, String password, String phone, String gender) throws IOException {
        // The body repeats the password as password_again and fixes the birthday at 1990-05-01,
        // which the profile test then expects to see.
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("name", "用户" + username);
        body.addProperty("password", password);
        body.addProperty("password_again", password);
        body.addProperty("phone_num", phone);
        body.addProperty("gender", gender);
        body.addProperty("birthday", "1990-05-01");
        HttpURLConnection c = (HttpURLConnection) new URL("https://app-server.example:8086/api/register").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply fails with an IOException on an HTTP error status; otherwise the
        // body's errorCode must be 200.
        try (InputStream in = c.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(200, reply.get("errorCode").getAsInt());
        }
    }

    private LoginActivity loginScreen() {
        // Both agreement pages are agreed on before any credentials are typed.
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        agreeOnPage(login, R.id.agreement_view);
        agreeOnPage(login, R.id.privacy_view);
        return login;
    }

    /** Logs in on the login screen and waits for the main screen among the screens it starts. */
    private Intent logInToMain(LoginActivity login, String username, String password) {
        type(login.findViewById(R.id.user_name), username);
        type(login.findViewById(R.id.password), password);
        click(login, R.id.login_btn);
        return next(NewMainActivity.class.getName());
    }

    private NewMainActivity mainScreen(String username, String password) {
        Intent main = logInToMain(loginScreen(), username, password);
        // hostUartService runs before the main screen is built. The main screen's controller comes
        // from openMainScreen rather than open, so it is put into screens here for cover and
        // uncover to find.
        hostUartService();
        ActivityController<NewMainActivity> screen = openMainScreen(main);
        screens.put(screen.get(), screen);
        return screen.get();
    }

    private static BufferedImage picture(int width, int height) {
        // Orange with a centred blue oval half the size in each direction: 640 by 480 gives an
        // oval at 160, 120 of 320 by 240.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.setColor(java.awt.Color.BLUE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        return image;
    }

    /**
     * Another app writes a picture where the app's uri names. The stream is left open, as the app leaves its own:
     * closing a file descriptor under Robolectric on JDK 17 needs --add-opens java.base/java.io.
     */
    private void write(BufferedImage image, Uri uri) throws IOException {
        OutputStream out = app.getContentResolver().openOutputStream(uri);
        ImageIO.write(image, "jpg", out);
        // Flushed so the JPEG bytes reach the uri while the stream stays open.
        out.flush();
    }

    /** The camera app: takes a picture into the place the app names. */
    private void takePicture(Intent capture) throws IOException {
        write(picture(640, 480), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** The crop app: cuts the middle square of the picture it is given, at the size the app asks, into the place it names. */
    private void crop(Intent crop) throws IOException {
        BufferedImage source = ImageIO.read(app.getContentResolver().openInputStream(crop.getData()));
        // Middle square: for 640 by 480, side 480 and x = 80, y = 0; for 800 by 600, side 600 and
        // x = 100.
        int side = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - side) / 2;
        int y = (source.getHeight() - side) / 2;
        // The output size comes from outputX and outputY; if the app left either out, the 0
        // default makes the BufferedImage constructor throw.
        BufferedImage square = new BufferedImage(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = square.createGraphics();
        g.drawImage(source, 0, 0, square.getWidth(), square.getHeight(), x, y, x + side, y + side, null);
        g.dispose();
        write(square, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** The image the server serves under a photo path, as a browser would fetch it. */
    private static BufferedImage served(String path) throws IOException {
        // The path is relative to the server root, such as the public/upload/users/ path stored as
        // an account's image. ImageIO.read returns null if the bytes are no image format it knows.
        try (InputStream in = new URL("https://app-server.example:8086/" + path).openStream()) {
            return ImageIO.read(in);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // job 3: register

    @Test
    public void registersInThreeStepsWithAPhotoAndIsLoggedIn() throws Exception {
        // External storage is reported as mounted for the photo flows, here and in the avatar
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        click(login, R.id.register);
        // The registration intent is taken from the queue before login is covered and the new
        // screen opened, as on a device where the new screen shows first.
        Intent registration = next(RegisterActivity.class.getName());
        cover(login);
        RegisterActivity register = open(registration);
        // the user agreement, then the privacy provisions
        click(register, R.id.btn_agree);
        // The first agree moves from the user agreement to the privacy provisions, whose title
        // shows here.
        assertEquals(app.getString(R.string.privacy_provision_title), text(register, R.id.privacy_title));
        click(register, R.id.btn_agree);
        // credentials
        type(register.findViewById(R.id.user_name_txt), "reg_user");
        type(register.findViewById(R.id.password_txt), "regpass123");
        type(register.findViewById(R.id.confirm_password), "regpass123");
        agreeOnPage(register, R.id.agreement_view);
        agreeOnPage(register, R.id.privacy_view);
        click(register, R.id.next_step);
        // profile: birthday from its dialog, gender, a photo from the camera cut by the crop app
        type(register.findViewById(R.id.name_txt), "注册用户");
        type(register.findViewById(R.id.tel_num_txt), "13900000101");
        type(register.findViewById(R.id.email_txt), "reg@example.com");
        click(register, R.id.choose_birthday);
        // The positive button takes the dialog's preset date, which the next line expects as
        // 1989-01-01.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("1989-01-01", text(register, R.id.choose_birthday));
        click(register, R.id.woman);
        click(register, R.id.upload);
        chooseImage(register, R.id.take_photo);
        Intent camera = next(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicture(camera);
        // The camera answers with an empty intent: the picture exists only at the EXTRA_OUTPUT uri
        // the app gave.
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent cropping = next("com.android.camera.action.CROP");
        // a crop app that answers without writing the picture changes nothing, and the photo is taken again
        shadowOf(register).receiveResult(cropping, Activity.RESULT_OK, new Intent());
        assertNull(register.imageName);
        click(register, R.id.upload);
        chooseImage(register, R.id.take_photo);
        camera = next(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicture(camera);
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, new Intent());
        cropping = next("com.android.camera.action.CROP");
        crop(cropping);
        shadowOf(register).receiveResult(cropping, Activity.RESULT_OK, new Intent());
        // imageName appears only after the crop result is handled, so the test waits for it before
        // agreeing and moving on.
        waitFor(() -> register.imageName != null);
        agreeOnPage(register, R.id.agreement_view2);
        agreeOnPage(register, R.id.privacy_view2);
        click(register, R.id.next_step);

        // next also destroys the screens now finishing, here both register and login.
        next(NewMainActivity.class.getName());
        assertTrue(register.isFinishing());
        assertTrue(login.isFinishing());
        // The stored record is checked field by field against what was typed and chosen.
        JsonObject account = server.account("reg_user");
        assertEquals(Arrays.asList("注册用户", "13900000101", "1989-01-01", "女", "reg@example.com", "regpass123"),
                Arrays.asList(account.get("name").getAsString(), account.get("phone_num").getAsString(),
                        account.get("birthday").getAsString(), account.get("gender").getAsString(),
                        account.get("email").getAsString(), account.get("password").getAsString()));
        assertEquals("public/upload/users/" + register.imageName, account.get("image").getAsString());
        BufferedImage photo = served(account.get("image").getAsString());
        // The served photo is 150 square, whatever the size of the 640 by 480 picture the camera
        // took.
        assertEquals(150, photo.getWidth());
        assertEquals(150, photo.getHeight());
        assertTrue(TalvizoContext.getInstance().getLoggedIn());
        // The new user id is kept both in TalvizoContext and in the setting preferences.
        assertEquals(account.get("user_id").getAsString(), TalvizoContext.getInstance().getUserId());
        assertEquals(account.get("user_id").getAsString(), app.getSharedPreferences("setting", 0).getString("user_id", ""));
    }

    @Test
    public void registrationChecksTheAgreementAndThePasswords() {
        RegisterActivity register = open(new Intent(app, RegisterActivity.class));
        click(register, R.id.btn_agree);
        click(register, R.id.btn_agree);
        // turned on the credentials step, the screen starts over at the agreement
        register = turn(register);
        // After recreation the first agreement fragment shows again with an empty back stack, so
        // no earlier step survives the turn.
        assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegisterPrivacyFragment);
        assertEquals(0, register.getSupportFragmentManager().getBackStackEntryCount());
        click(register, R.id.btn_agree);
        click(register, R.id.btn_agree);
        type(register.findViewById(R.id.user_name_txt), "reg_check");
        type(register.findViewById(R.id.password_txt), "short12");
        type(register.findViewById(R.id.confirm_password), "short12");
        // With neither page agreed, the first toast shows; with only the agreement agreed, the
        // second.
        click(register, R.id.next_step);
        assertEquals("请先行阅读并同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast());
        agreeOnPage(register, R.id.agreement_view);
        click(register, R.id.next_step);
        assertEquals("请先行阅读并同意《隐私政策》", ShadowToast.getTextOfLatestToast());
        agreeOnPage(register, R.id.privacy_view);
        click(register, R.id.next_step);
        // short12 has 7 characters and is refused; the pair after it is long enough but differs.
        assertEquals("输入8位及以上密码", ShadowToast.getTextOfLatestToast());
        type(register.findViewById(R.id.password_txt), "longenough1");
        type(register.findViewById(R.id.confirm_password), "longenough2");
        click(register, R.id.next_step);
        assertEquals("密码输入不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        // After all the refusals the screen is still on the credentials step.
        assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegisterFirstStepFragment);
    }

    // ---------------------------------------------------------------------------------------------
    // job 4: reset a password

    @Test
    public void resetsAForgottenPasswordWithAnSmsCodeAndLogsInWithIt() throws Exception {
        account("reset_user", "oldpass123", "13900000102");
        LoginActivity login = loginScreen();
        click(login, R.id.forget_code);
        Intent reset = next(ForgetCodeActivity.class.getName());
        cover(login);
        ForgetCodeActivity forget = open(reset);
        agreeOnPage(forget, R.id.agreement_view);
        agreeOnPage(forget, R.id.privacy_view);
        type(forget.findViewById(R.id.tel_num), "13900000102");
        click(forget, R.id.get_identify_code);
        // The button turns disabled once the code request has gone out; the test waits on that
        // before asking the server for the code.
        waitFor(() -> !forget.findViewById(R.id.get_identify_code).isEnabled());
        String code = server.smsCodeSentTo("13900000102");
        // The server log also records the SMS text with the same code.
        assertTrue(server.log().contains("SMS to 13900000102: 验证码 " + code));
        type(forget.findViewById(R.id.identify_code), code);
        type(forget.findViewById(R.id.new_code), "newpass123");
        click(forget, R.id.submit);
        // The screen finishes by itself after a successful reset.
        waitFor(forget::isFinishing);
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());

        // The login screen covered earlier is resumed and used with the new password.
        uncover(login);
        logInToMain(login, "reset_user", "newpass123");
        assertEquals(server.account("reset_user").get("user_id").getAsString(), TalvizoContext.getInstance().getUserId());
    }

    @Test
    public void resetRefusesAPhoneOfTheWrongLengthAndAWrongCode() throws Exception {
        account("reset_check", "oldpass123", "13900000103");
        ForgetCodeActivity forget = open(new Intent(app, ForgetCodeActivity.class));
        agreeOnPage(forget, R.id.agreement_view);
        agreeOnPage(forget, R.id.privacy_view);
        // Ten digits, one short: refused before any SMS is requested, as the null on the next
        // check shows.
        type(forget.findViewById(R.id.tel_num), "1390000010");
        click(forget, R.id.get_identify_code);
        assertEquals("手机号输入不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        assertNull(server.smsCodeSentTo("1390000010"));
        type(forget.findViewById(R.id.tel_num), "13900000103");
        click(forget, R.id.get_identify_code);
        waitFor(() -> !forget.findViewById(R.id.get_identify_code).isEnabled());
        // the codes sent have six digits from 100000 on
        type(forget.findViewById(R.id.identify_code), "000000");
        type(forget.findViewById(R.id.new_code), "newpass123");
        click(forget, R.id.submit);
        // The refusal comes back as a toast after the request, so the test waits for it; the
        // screen stays, and the stored password is unchanged.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forget.isFinishing());
        assertEquals("oldpass123", server.account("reset_check").get("password").getAsString());
    }

    // ---------------------------------------------------------------------------------------------
    // job 5: agreement, privacy and help pages

    @Test
    public void agreementPagesAnswerTheirScreenAndTheHelpPageOpens() throws Exception {
        // back on an agreement page answers nothing: nothing is ticked, on the reset screen and in registration
        ForgetCodeActivity forget = open(new Intent(app, ForgetCodeActivity.class));
        RegisterActivity register = open(new Intent(app, RegisterActivity.class));
        click(register, R.id.btn_agree);
        click(register, R.id.btn_agree);
        // The same check runs on both hosts: the agreement page, left with back, must not tick the
        // box.
        for (Activity host : new Activity[]{forget, register}) {
            click(host, R.id.agreement_view);
            Intent page = nextScreen();
            PrivacyActivity2 privacy = open(page);
            assertEquals(app.getString(R.string.user_agreement_title), text(privacy, R.id.privacy_title));
            assertEquals(app.getString(R.string.user_agreement_content), text(privacy, R.id.privacy_contents));
            privacy.onBackPressed();
            // Robolectric does not pass results between screens built apart, so the page's result
            // code and intent are handed to the host by hand.
            shadowOf(host).receiveResult(page, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
            assertFalse(((CheckBox) host.findViewById(R.id.agreement_checkbox)).isChecked());
        }
        // both agreed ticks the box, refusing one unticks it
        agreeOnPage(forget, R.id.agreement_view);
        agreeOnPage(forget, R.id.privacy_view);
        assertTrue(((CheckBox) forget.findViewById(R.id.agreement_checkbox)).isChecked());
        // The second privacy link opens the same page; rejecting there unticks the box that both
        // agreements had ticked.
        click(forget, R.id.privacy_view2);
        Intent page = nextScreen();
        PrivacyActivity2 privacy = open(page);
        assertEquals(app.getString(R.string.privacy_provision_title), text(privacy, R.id.privacy_title));
        click(privacy, R.id.btn_reject_privacy);
        shadowOf(forget).receiveResult(page, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
        assertFalse(((CheckBox) forget.findViewById(R.id.agreement_checkbox)).isChecked());

        // the main screen's pages are read only
        NewMainActivity main = mainScreen("demo", "demo12345");
        click(main, R.id.agreement_privacy);
        PrivacyActivity2 readOnly = open(next(PrivacyActivity2.class.getName()));
        assertEquals(app.getString(R.string.privacy_provision_title), text(readOnly, R.id.privacy_title));
        // Opened from the main screen, the page hides agree and shows its other button relabelled,
        // which only closes it.
        assertEquals(View.INVISIBLE, readOnly.findViewById(R.id.btn_agree_privacy).getVisibility());
        assertEquals("关闭", text(readOnly, R.id.btn_reject_privacy));
        click(readOnly, R.id.btn_reject_privacy);
        assertTrue(readOnly.isFinishing());
        // the help page from the menu; a page's script closes it
        shadowOf(main).clickMenuItem(R.id.help);
        WebViewActivity help = open(next(WebViewActivity.class.getName()));
        idle(0);
        WebView web = help.findViewById(R.id.web_view);
        // The help page is a bundled asset, loaded as a file url from android_asset.
        assertEquals("file:///android_asset/help/help.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("help/help.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("使用帮助"));
        }
        ((WebViewActivity.TalvizoJS) shadowOf(web).getJavascriptInterface("talvizoJS")).quit();
        // quit is called on the JavaScript interface object as the page's script would call it,
        // and the help screen must finish.
        assertTrue(help.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // job 6: the profile

    private static List<String> rows(UserSettingActivity settings) {
        // One value per row of userInfo, from its item_content view, in row order: name, gender,
        // birthday, phone, email.
        List<String> values = new ArrayList<>();
        for (int i = 0; i < settings.userInfo.getChildCount(); i++) {
            values.add(((TextView) settings.userInfo.getChildAt(i).findViewById(R.id.item_content)).getText().toString());
        }
        return values;
    }

    @Test
    public void showsAndEditsTheProfileAndTheDrawerShowsTheNewName() throws Exception {
        account("profile_user", "profile123", "13900000105");
        NewMainActivity main = mainScreen("profile_user", "profile123");
        click(main, R.id.user_set);
        Intent setting = next(UserSettingActivity.class.getName());
        cover(main);
        UserSettingActivity settings = open(setting);
        waitFor(() -> settings.adapter != null);
        idle(100);
        // The account helper's values show here: the built name, the default gender, 1990-05-01,
        // the phone and an empty email.
        assertEquals(Arrays.asList("用户profile_user", "男", "1990-05-01", "13900000105", ""), rows(settings));
        // the birthday in place, from the date dialog
        settings.userInfo.getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.date)).updateDate(1995, 5, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // DatePicker months count from 0, so the 5 set above is June, and the server stores
        // 1995-06-15.
        assertEquals("1995-06-15", server.account("profile_user").get("birthday").getAsString());
        // Age is compared as this year minus 1995, from the year alone.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1995, TalvizoContext.getInstance().getAge());
        // the name on its own screen
        settings.userInfo.getChildAt(0).performClick();
        Intent editing = next(UserEditActivity.class.getName());
        cover(settings);
        UserEditActivity edit = open(editing);
        assertEquals("用户profile_user", text(edit, R.id.edit));
        type(edit.findViewById(R.id.edit), "新名字");
        shadowOf(edit).clickMenuItem(R.id.save);
        waitFor(edit::isFinishing);
        assertEquals("新名字", server.account("profile_user").get("name").getAsString());
        // The edit screen's result goes back to settings by hand, and settings is resumed before
        // its rows are read.
        shadowOf(settings).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        uncover(settings);
        idle(100);
        assertEquals("新名字", rows(settings).get(0));
        settings.onBackPressed();
        // Leaving settings passes its result to the main screen, which must show the new name in
        // the drawer header and store it in the setting preferences.
        shadowOf(main).receiveResult(setting, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        uncover(main);
        assertEquals("新名字", ((TextView) main.navigationView.getHeaderView(0).findViewById(R.id.user_name)).getText().toString());
        assertEquals("新名字", app.getSharedPreferences("setting", 0).getString("name", ""));
    }

    @Test
    public void aGenderNotGivenYetIsSavedAsTheOneShown() throws Exception {
        account("gender_user", "gender123", "13900000108", "");
        mainScreen("gender_user", "gender123");
        // the profile's gender row, empty for this account, opens the edit screen with its content
        UserEditActivity gender = open(new Intent(app, UserEditActivity.class).putExtra("from", "性别").putExtra("content", ""));
        // With empty content the woman button starts checked, and saving without touching it
        // stores that choice.
        assertTrue(((RadioButton) gender.findViewById(R.id.woman)).isChecked());
        shadowOf(gender).clickMenuItem(R.id.save);
        waitFor(gender::isFinishing);
        assertEquals("女", server.account("gender_user").get("gender").getAsString());
    }

    @Test
    public void profileRefusesAPhoneOfTheWrongLengthAndAnEmailItCannotRead() {
        // Ten digits again, as in the reset test; the screen stays open.
        UserEditActivity phone = open(new Intent(app, UserEditActivity.class).putExtra("from", "手机号码").putExtra("content", "13900000106"));
        type(phone.findViewById(R.id.edit), "1390000010");
        shadowOf(phone).clickMenuItem(R.id.save);
        assertEquals(app.getString(R.string.hint_number_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(phone.isFinishing());
        UserEditActivity email = open(new Intent(app, UserEditActivity.class).putExtra("from", "邮箱").putExtra("content", ""));
        for (String wrong : new String[]{"name@", "name.example.com", "name@example", "na me@example.com"}) {
            // Cleared each round so a toast left from the previous round cannot pass the check.
            ShadowToast.reset();
            type(email.findViewById(R.id.edit), wrong);
            shadowOf(email).clickMenuItem(R.id.save);
            // The wrong value is the assertion message, naming the case that failed.
            assertEquals(wrong, app.getString(R.string.hint_mail_incorrect), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(email.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // job 7: the avatar

    @Test
    public void changesTheAvatarFromTheGalleryAndTheDrawerShowsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        account("photo_user", "photo12345", "13900000107");
        NewMainActivity main = mainScreen("photo_user", "photo12345");
        ImageView head = main.navigationView.getHeaderView(0).findViewById(R.id.head_photo);
        head.performClick();
        chooseImage(main, R.id.select_image);
        Intent gallery = next(Intent.ACTION_OPEN_DOCUMENT);
        // A temporary JPEG plays the gallery's pick; its file uri comes back as the result's data,
        // and the crop request must carry that same uri.
        File chosen = File.createTempFile("gallery", ".jpg");
        ImageIO.write(picture(800, 600), "jpg", chosen);
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        Intent cropping = next("com.android.camera.action.CROP");
        assertEquals(Uri.fromFile(chosen), cropping.getData());
        crop(cropping);
        shadowOf(main).receiveResult(cropping, Activity.RESULT_OK, new Intent());

        // The photo url is set in TalvizoContext once the upload ends; the served picture is 150
        // wide, as in registration.
        waitFor(() -> !TextUtils.isEmpty(TalvizoContext.getInstance().getPhotoUrl()));
        String image = server.account("photo_user").get("image").getAsString();
        assertEquals(150, served(image).getWidth());
        assertEquals(image, TalvizoContext.getInstance().getPhotoUrl());
        assertEquals(image, app.getSharedPreferences("setting", 0).getString("photo", ""));
        // Picasso puts the served picture into the drawer's head photo
        waitFor(() -> {
            Drawable shown = head.getDrawable();
            // Matching the class by simple name and the bitmap width shows that Picasso delivered
            // the served picture, not some other drawable.
            return shown instanceof BitmapDrawable && shown.getClass().getSimpleName().equals("PicassoDrawable")
                    && ((BitmapDrawable) shown).getBitmap().getWidth() == 150;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // job 8: log out

    /** The session is gone, in memory and in the preferences: a restart stays on the login screen. */
    private void assertLoggedOut() {
        assertFalse(TalvizoContext.getInstance().getLoggedIn());
        assertTrue(TextUtils.isEmpty(TalvizoContext.getInstance().getToken()));
        assertTrue(TextUtils.isEmpty(app.getSharedPreferences("setting", 0).getString("sessionId", "")));
        ((TalvizoApplication) app).restoreSession();
        // restoreSession plays an app restart from the stored preferences; the login screen must
        // then stay open and show its login button.
        assertFalse(TalvizoContext.getInstance().getLoggedIn());
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.login_btn).isShown());
    }

    @Test
    public void logsOutFromTheDrawerAndFromRunModule88() {
        NewMainActivity main = mainScreen("demo", "demo12345");
        // Logging out only after a token exists makes the empty-token check meaningful.
        waitFor(() -> !TextUtils.isEmpty(TalvizoContext.getInstance().getToken()));
        click(main, R.id.sign_out);
        assertEquals("退出", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // next also destroys the finishing main screen before the logged-out checks.
        next(LoginActivity.class.getName());
        assertLoggedOut();

        NewMainActivity again = mainScreen("demo", "demo12345");
        assertTrue(TalvizoContext.getInstance().getLoggedIn());
        // logged in again, a new token is fetched and stored
        waitFor(() -> !TextUtils.isEmpty(TalvizoContext.getInstance().getToken())
                && TalvizoContext.getInstance().getToken().equals(SPUtil.getCiooSdkToken(app)));
        // The second way out: RunModule.openPage with 88 on the main screen must finish it and
        // return to login, just as the drawer's sign out did.
        RunModule.openPage(again, 88);
        assertTrue(again.isFinishing());
        next(LoginActivity.class.getName());
        assertLoggedOut();
    }

    // ---------------------------------------------------------------------------------------------
    // job 9: delete the account

    @Test
    public void deletesTheAccountWithAnSmsCode() throws Exception {
        account("bye_user", "byepass123", "13900000104");
        NewMainActivity main = mainScreen("bye_user", "byepass123");
        click(main, R.id.account_unsubscribe);
        Intent unsubscribe = next(UnsubscribeActivity.class.getName());
        cover(main);
        // the phone is turned as the screen shows
        UnsubscribeActivity screen = turn(open(unsubscribe));
        type(screen.findViewById(R.id.telephone_number), "13900000104");
        click(screen, R.id.getidentify_code);
        // As in reset, a disabled code button marks the request as sent.
        waitFor(() -> !screen.findViewById(R.id.getidentify_code).isEnabled());
        String code = server.smsCodeSentTo("13900000104");
        assertTrue(server.log().contains("SMS to 13900000104: 验证码 " + code));
        // a wrong code keeps the first step
        type(screen.findViewById(R.id.identify_code), "1234");
        click(screen, R.id.bt_submit);
        assertEquals("验证码不对，请核对", ShadowToast.getTextOfLatestToast());
        type(screen.findViewById(R.id.identify_code), code);
        // The right code moves on to the second step, with the terms and the confirm button.
        click(screen, R.id.bt_submit);
        // the cancellation terms, read only
        click(screen, R.id.unsubscribe_view);
        Intent terms = nextScreen();
        PrivacyActivity2 page = open(terms);
        assertEquals(app.getString(R.string.cancellation_agreement_title), text(page, R.id.privacy_title));
        assertEquals("关闭", text(page, R.id.btn_reject_privacy));
        click(page, R.id.btn_reject_privacy);
        // The page's result is handed back by hand; closing the read-only page ticks nothing.
        shadowOf(screen).receiveResult(terms, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Button confirm = screen.findViewById(R.id.bt_dounsubscribe);
        // The confirm button stays disabled until the cancellation checkbox is ticked.
        assertFalse(confirm.isEnabled());
        click(screen, R.id.unsubscribe_checkbox);
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        next(LoginActivity.class.getName());
        // The server no longer has the account, and its log records the removal.
        assertNull(server.account("bye_user"));
        assertTrue(screen.isFinishing());
        assertFalse(TalvizoContext.getInstance().getLoggedIn());
        assertTrue(server.log().contains("account removed bye_user"));
    }
}
