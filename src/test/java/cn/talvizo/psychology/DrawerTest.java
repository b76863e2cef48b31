/*
 * Drives the main screen's drawer entries, the version update and the startup upload and token
 * logic through Robolectric, against the server object held by the base class. Each test first
 * builds a signed-in main screen, either by putting the demo session into TalvizoContext
 * (signedInMain) or by walking the login screen (logInToMain). It then clicks an entry and follows
 * the Intent that entry starts. The published version on the server is shared state: publish edits
 * it in place, and the @After method puts 231/0 back and clears DownloadManagerCompat's static
 * instance so one test's setup does not reach the next.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.TrainingResult;
import cn.talvizo.psychology.utils.DownloadManagerCompat;
import cn.talvizo.psychology.utils.MyLog;
import cn.talvizo.psychology.utils.PrivacyActivity2;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.Util;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.device.SensorStandIn;

/** Jobs 11 to 15 and 29: the main screen's drawer (about, messages, binding, followers, update, log) and re-upload. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {

    /**
     * Runs after every test, because tests that publish 232 would otherwise leave it published for
     * the next one, and the static DownloadManagerCompat field would still hold this test's
     * instance.
     */
    @After
    public void publishedVersionBack() {
        // 231 matches the installed version the about screen shows as "2.3.1版", so a plain launch
        // finds nothing newer and only toasts new_version.
        publish(231, 0);
        ReflectionHelpers.setStaticField(DownloadManagerCompat.class, "instance", null);
    }

    /**
     * The phone as a user has it after the first launch: the engine's package installed (else the main screen
     * installs it and restarts), Bluetooth on, the permissions granted, the app's Bluetooth service running.
     */
    private void phoneInUse() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        hostUartService();
        installMindPackage();
    }

    /** The demo account's session as the application restores it (the server knows no session of it). */
    private NewMainActivity signedInMain() {
        phoneInUse();
        // The session fields are set before the screen starts so it comes up signed in; the empty
        // device id means no sensor has been stored yet, which bindingNeedsTheSensorsDeviceId
        // relies on.
        TalvizoContext.getInstance().setUserId("1000");
        TalvizoContext.getInstance().setUsername("demo");
        TalvizoContext.getInstance().setName("演示用户");
        TalvizoContext.getInstance().setLoggedIn(true);
        TalvizoContext.getInstance().setDeviceId("");
        NewMainActivity main = start(new Intent(app, NewMainActivity.class));
        // Asserting null after the startup work confirms the main screen did not send the user
        // elsewhere, and that no started Intent is left queued, so a later nextScreen returns what
        // the test's own click started.
        idle(600);
        assertNull(shadowOf(app).getNextStartedActivity());
        return main;
    }

    /** Logs in from the login screen (which then closes, as Android destroys a finished screen). */
    private NewMainActivity logInToMain() {
        phoneInUse();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
        // Both links must be agreed to before login. Each opens PrivacyActivity2, and its result
        // is handed back with receiveResult because the two controllers are built separately and
        // are not linked.
        for (int link : new int[]{R.id.agreement_view, R.id.privacy_view}) {
            login.get().findViewById(link).performClick();
            Intent page = nextScreen();
            ActivityController<PrivacyActivity2> privacy = Robolectric.buildActivity(PrivacyActivity2.class, page).setup();
            privacy.get().findViewById(R.id.btn_agree_privacy).performClick();
            shadowOf(login.get()).receiveResult(page, shadowOf(privacy.get()).getResultCode(), shadowOf(privacy.get()).getResultIntent());
            // The privacy screen is torn down on each pass so only one copy is alive when the next
            // link is clicked.
            privacy.pause().stop().destroy();
        }
        type((EditText) login.get().findViewById(R.id.user_name), "demo");
        type((EditText) login.get().findViewById(R.id.password), "demo12345");
        login.get().findViewById(R.id.login_btn).performClick();
        Intent next = nextScreen();
        // The login screen is destroyed before the main screen starts, as Android does with a
        // finished screen.
        login.pause().stop().destroy();
        NewMainActivity main = start(next);
        idle(600);
        assertNull(shadowOf(app).getNextStartedActivity());
        return main;
    }

    /** Clicks a drawer entry and returns the screen it asks for. */
    private Intent drawer(NewMainActivity main, int entry) {
        // The click only records the Intent; callers start it themselves when they need the screen
        // it names.
        main.findViewById(entry).performClick();
        return nextScreen();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's rows as the screen draws them. */
    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView creates no child views until it is measured and laid out; an exact 1080
        // by 1920 size gives room for the rows the tests read through getChildAt. It is called
        // again after adapter changes so the rows are rebuilt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The app's version on the update server, as its operator publishes it. */
    private void publish(int version, int force) {
        // Locks the server object so this edit of its JSON tree does not interleave with a request
        // it may be answering on another thread.
        synchronized (server) {
            // force 1 makes the update compulsory: declining it finishes the main screen, as
            // anUpdateThatIsNotNewerIsOnlyToldAndADeclinedForcedOneClosesTheScreen checks.
            JsonObject published = server.data().getAsJsonObject("versions").getAsJsonObject("psychology_jxb");
            published.addProperty("version", version);
            published.addProperty("force", force);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies until the end of the stream, so the whole body is returned as one
        // array.
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    private static AlertDialog updateDialog(NewMainActivity main) {
        // Several dialogs can be up at once (the progress dialog, the games' list), so only a
        // showing AlertDialog titled dialog_title_update counts. Returning null lets tests both
        // wait for the dialog and assert it is absent.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && main.getString(R.string.dialog_title_update).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** A result the way the screens keep one that is not uploaded yet. */
    private void storeUnuploaded(String program, long startTime, boolean withSensorData) {
        TrainingResult result = new TrainingResult();
        result.setUserId("1000");
        result.setProgramName(program);
        result.setProgramType("0");
        result.setReportType("stresstest");
        result.setStartTime(startTime);
        // The end time lies 300 after the start, in the same seconds as startTime.
        result.setEndTime(startTime + 300);
        result.setScore(76);
        result.setHeartRate(70);
        if (withSensorData) {
            // Whether a row carries this array decides its fate at startup:
            // aRefusedUploadStaysAndAResultWithoutSensorDataIsDropped expects a row without it to
            // be deleted rather than sent.
            result.setSensorData(new String[]{"1|1", "2|2", "3|3", "4|4", "5|5", "6|6", "7|7", "8|8", "0|-1000"});
        }
        TestingResult row = new TestingResult();
        // Marked not uploaded so getUnuploadedResults returns it at the next launch; the result
        // itself travels as JSON in the data column.
        row.setIsUpload(false);
        row.setData(Util.Gsons.toJson(result));
        row.setTestType(0);
        // startTime is in seconds and Date wants milliseconds, so 1_700_000_000 becomes
        // 1_700_000_000_000.
        row.setTestingTime(new java.util.Date(result.getStartTime() * 1000));
        DatabaseManager.getInstance(app).saveResult(row);
    }

    @Test
    public void aboutShowsTheAppAndTheConnectedSensor() {
        SensorStandIn sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
        NewMainActivity main = signedInMain();
        waitFor(sensor::advertise);
        // connect_bt going INVISIBLE is the sign that the main screen is connected; only then
        // should the drawer's Intent carry isBtConnect true.
        waitFor(() -> main.findViewById(R.id.connect_bt).getVisibility() == View.INVISIBLE);
        Intent about = drawer(main, R.id.about_us);
        assertTrue(about.getBooleanExtra("isBtConnect", false));
        AboutUsActivity screen = start(about);
        View root = screen.getWindow().getDecorView();
        assertEquals("2.3.1版", text(root, R.id.version_code));
        // The serial is the one the sensor object was built with, so the about screen must have
        // read it from the connected sensor.
        assertEquals("CS20240001", text(root, R.id.hardware_serial_id));
        assertEquals("2.3", text(root, R.id.hardware_version));
        assertEquals("V 1.2.0.7", text(root, R.id.hardware_soft_version_id));
    }

    @Test
    public void systemMessagesListNewestFirstAndTheMenuClearsThem() {
        NewMainActivity main = signedInMain();
        // the push service, outside the code, stores the messages it receives
        PushMsgDao pushes = ReflectionHelpers.getField(DatabaseManager.getInstance(app), "pushMsgDao");
        // Inserted oldest first, so finding the newer message in row 0 proves the screen orders
        // rows by time, not by insertion.
        pushes.insert(new PushMsg(null, "旧消息", 1_600_000_000_000L));
        pushes.insert(new PushMsg(null, "新消息", 1_700_000_000_000L));
        SystemInfoActivity screen = start(drawer(main, R.id.system_info));
        RecyclerView list = laidOut(screen.findViewById(R.id.system_info));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("新消息", text(list.getChildAt(0), R.id.info));
        // The time column is compared with java.sql.Date.toString, a year-month-day form in the
        // default zone, so the expected text is built the same way rather than written out.
        assertEquals(new java.sql.Date(1_700_000_000_000L).toString(), text(list.getChildAt(0), R.id.time));
        assertEquals("旧消息", text(list.getChildAt(1), R.id.info));

        // Both the adapter and the table are checked, so a screen that cleared only its list would
        // fail.
        shadowOf(screen).clickMenuItem(R.id.clean_data);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, pushes.count());
    }

    @Test
    public void bindsAndUnbindsTheSensorWithAnInstitution() {
        // A serial different from the about test's, so the device id check below can only pass
        // through this sensor.
        SensorStandIn sensor = new SensorStandIn(app, "C1:00:5E:00:00:02", "CS20240002", 80);
        NewMainActivity main = logInToMain();
        waitFor(sensor::advertise);
        // Binding needs the device id the main screen stores once connected and the token it
        // fetches after login; the drawer is opened only after both are in.
        waitFor(() -> "CS20240002".equals(TalvizoContext.getInstance().getDeviceId()));
        waitFor(() -> TalvizoContext.getInstance().getToken() != null && !TalvizoContext.getInstance().getToken().isEmpty());

        Intent bind = drawer(main, R.id.query_bind);
        assertEquals("CS20240002", bind.getStringExtra("serial_number"));
        BindPlatformActivity screen = start(bind);
        RecyclerView list = screen.findViewById(R.id.rl_bind_platform);
        // The list fills from a server request, so its size is polled until the two institutions
        // arrive.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("市心理健康中心", text(laidOut(list).getChildAt(0), R.id.tv_unbind_content));
        View icon = list.getChildAt(0).findViewById(R.id.iv_bind_platform);
        // An icon that is not activated means the institution is not bound yet.
        assertFalse(icon.isActivated());

        icon.performClick();
        waitFor(() -> app.getString(R.string.bind_device_result_ok).equals(ShadowToast.getTextOfLatestToast()));
        // asked again, the server answers with the binding it holds
        screen.findViewById(R.id.tvHint).performClick();
        idle(1000);
        // The rows are laid out again because the reload rebinds them.
        waitFor(() -> laidOut(list).getChildAt(0).findViewById(R.id.iv_bind_platform).isActivated());
        assertTrue(server.log().contains("institution 101 bound to user 1000"));
        // under the user's own phone number
        List<JsonObject> bindings = ReflectionHelpers.getField(server, "bindings");
        assertEquals(server.account("demo").get("phone_num").getAsString(), bindings.get(bindings.size() - 1).get("userPhone").getAsString());

        // A second click on the bound icon unbinds, confirmed the same way: the toast, a reload,
        // then an icon that is no longer activated.
        list.getChildAt(0).findViewById(R.id.iv_bind_platform).performClick();
        waitFor(() -> app.getString(R.string.unbind_device_result_ok).equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.tvHint).performClick();
        idle(1000);
        waitFor(() -> !laidOut(list).getChildAt(0).findViewById(R.id.iv_bind_platform).isActivated());
    }

    @Test
    public void bindingNeedsTheSensorsDeviceId() {
        NewMainActivity main = signedInMain();
        // With the empty device id from signedInMain and no sensor, the entry only shows
        // bind_no_device and starts no screen.
        main.findViewById(R.id.query_bind).performClick();
        assertEquals(app.getString(R.string.bind_no_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The WeChat side: someone asks to follow the user. */
    private void followFromWeChat(String nickName) throws IOException {
        // Posts to the server's follow endpoint as the other side would, leaving a pending follow
        // request for demo; the 200 check confirms it was accepted.
        HttpURLConnection wechat = (HttpURLConnection) new URL("https://app-server.example:8086/stub/weixin/follow").openConnection();
        wechat.setDoOutput(true);
        wechat.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = wechat.getOutputStream()) {
            out.write(("{\"username\":\"demo\",\"nick_name\":\"" + nickName
                    + "\",\"headurl\":\"https://app-server.example:8086/public/upload/users/wx.jpg\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, wechat.getResponseCode());
        wechat.disconnect();
    }

    @Test
    public void followersAreApprovedDeclinedAndRemoved() throws IOException {
        // Both requests are made before login so the followers screen loads them on its first
        // fetch, in the order they were sent.
        followFromWeChat("小明");
        followFromWeChat("小红");
        NewMainActivity main = logInToMain();
        MyFollowersActivity screen = start(drawer(main, R.id.my_fans));
        RecyclerView list = screen.findViewById(R.id.my_followers);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        String pending = app.getString(R.string.follower_request);
        // A pending row shows the name plus the follower_request text and hides remove; approving
        // drops the suffix and shows remove.
        assertEquals("小明" + pending, text(laidOut(list).getChildAt(0), R.id.follower_name));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.follower_remove).getVisibility());

        list.getChildAt(0).findViewById(R.id.follower_approve).performClick();
        waitFor(() -> text(laidOut(list).getChildAt(0), R.id.follower_name).equals("小明"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.follower_remove).getVisibility());

        // Row 1 is the second request; declining removes it from the list instead of keeping it as
        // declined.
        list.getChildAt(1).findViewById(R.id.follower_decline).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // laidOut again so the row left after the change exists as a child view before it is
        // clicked.
        laidOut(list).getChildAt(0).findViewById(R.id.follower_remove).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    /** A newer version published and its update accepted from the main screen: the id of the download queued. */
    private long acceptedUpdateDownload() {
        // 232 is one above the restored 231, so the main screen finds a newer version that is not
        // forced.
        publish(232, 0);
        // the system's download provider numbers its rows from 1 (Robolectric's from 0, which the app takes for a failure)
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        NewMainActivity main = signedInMain();
        main.findViewById(R.id.version_update).performClick();
        // The version check answers from a network request, so the dialog is polled for.
        waitFor(() -> updateDialog(main) != null);
        updateDialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // An empty Query returns every row, and only one download was queued, so the first row's
        // COLUMN_ID is the update's id.
        android.database.Cursor queued = app.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
        queued.moveToFirst();
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        queued.close();
        return id;
    }

    @Test
    public void aNewerVersionDownloadsAndGoesToTheInstaller() throws IOException {
        long id = acceptedUpdateDownload();

        // the system's download service fetches the file into the place the app asked for
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // Exactly one request proves that accepting the update queued a single download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        Uri from = shadowOf(request).getUri();
        assertEquals("https://api.mindapp.example:8086/files/psychology_jxb.apk", from.toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        byte[] content;
        // The test plays the download service: it fetches the APK from the server and writes it to
        // the destination the request named.
        try (InputStream in = new URL(from.toString()).openStream()) {
            content = read(in);
        }
        try (OutputStream out = new FileOutputStream(apk)) {
            out.write(content);
        }
        // Size, progress and a successful status are set together so the app's check of the
        // download reads a complete file.
        shadowOf(request).setTotalSize(content.length);
        shadowOf(request).setBytesSoFar(content.length);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // ...and the package manager reads it as this app, signed as the installed one
        Signature[] signer = {new Signature("308201a2")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signer;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signer;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        // A little over a second of idle time lets the app's periodic look at the download run
        // after the status change.
        idle(1100);
        Intent install = nextScreen();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer receives a content URI from the app's .fileprovider authority, with read
        // permission granted, rather than a file path.
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk), install.getData());
    }

    @Test
    public void aPausedUpdateDownloadGoesOnAndOneCancelledFromItsNotificationEnds() {
        long id = acceptedUpdateDownload();
        // the update's progress: the main screen's own version check may show its dialog after it
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertTrue(progress.isShowing());

        // the system's download service waits for the network
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // A paused status must not count as a failure: the dialog stays up and no second request
        // is queued.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_PAUSED);
        idle(1100);
        assertTrue(progress.isShowing());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // the user cancels it from its notification, which removes its row
        downloads.remove(id);
        idle(1100);
        assertFalse(progress.isShowing());
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGameUpdatesListOpensTheDownloads() {
        publish(232, 0);
        SPUtil.saveIsFirstEnter(app, true); // a later launch checks every package at start
        NewMainActivity main = signedInMain();
        // The dialog with btn_download is the games' update list shown at start; its button opens
        // DownloadActivity.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_download) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
        Intent downloads = nextScreen();
        assertEquals(DownloadActivity.class.getName(), downloads.getComponent().getClassName());
        assertEquals(71, downloads.getIntExtra("from", 0));
        // The list names only the package file whose published version is newer.
        assertEquals(List.of("psychology_jxb.apk"), downloads.getSerializableExtra("download_list"));
    }

    @Test
    public void anUpdateThatIsNotNewerIsOnlyToldAndADeclinedForcedOneClosesTheScreen() {
        // With 231 published, the same as installed, the check only toasts new_version and opens
        // no dialog.
        NewMainActivity main = signedInMain();
        main.findViewById(R.id.version_update).performClick();
        waitFor(() -> app.getString(R.string.new_version).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(updateDialog(main));

        // With force 1, pressing the negative button finishes the main screen instead of just
        // closing the dialog.
        publish(232, 1);
        main.findViewById(R.id.version_update).performClick();
        waitFor(() -> updateDialog(main) != null);
        updateDialog(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLogGoesToWeChat() throws IOException {
        NewMainActivity main = signedInMain();
        // The entry starts a chooser wrapping an ACTION_SEND addressed to one package's component,
        // with the log attached as a file provider URI.
        Intent chooser = drawer(main, R.id.sendToWX);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        File log = new File(MyLog.getLogPath());
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", log), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared file must already hold the start marker written at launch, showing it is the
        // running log.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("----Start App----"));
    }

    @Test
    public void theMainScreenComingBackStartsNoFurtherNetworkThreads() {
        phoneInUse();
        TalvizoContext.getInstance().setUserId("1000");
        // Opened with openMainScreen and only a user id set, so the resume path runs without the
        // login flow.
        ActivityController<NewMainActivity> main = openMainScreen(new Intent(app, NewMainActivity.class));
        // Counts live Volley NetworkDispatcher threads; starting a RequestQueue starts its own
        // dispatchers, so an unchanged count after three resumes means the resumes built no new
        // queue.
        long threads = networkThreads();
        for (int i = 0; i < 3; i++) {
            // a prompt that does not cover it comes and goes; each return checks the games' versions
            main.pause().resume();
            // Idle time lets each resume's version check run before the next cycle.
            idle(100);
        }
        assertEquals(threads, networkThreads());
    }

    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void storedResultsGoUpOnceTheTokenArrives() {
        // The user id is set before storing so both rows belong to user 1000 when they are
        // uploaded.
        TalvizoContext.getInstance().setUserId("1000");
        // Start times are in seconds and 1000 apart; the uploads are expected in this order.
        storeUnuploaded("状态检测", 1_700_000_000L, true);
        storeUnuploaded("心灵瑜伽", 1_700_001_000L, true);
        int before = server.uploads().size();
        signedInMain();
        waitFor(() -> DatabaseManager.getInstance(app).getUnuploadedResults().isEmpty());
        List<JsonObject> uploads = server.uploads();
        // Counted from before because the server object may already hold uploads, so only the
        // change matters.
        assertEquals(before + 2, uploads.size());
        assertEquals("状态检测", uploads.get(uploads.size() - 2).get("project_name").getAsString());
        assertEquals("心灵瑜伽", uploads.get(uploads.size() - 1).get("project_name").getAsString());
        assertEquals("1000", uploads.get(uploads.size() - 1).get("userId").getAsString());
    }

    @Test
    public void aRefusedUploadStaysAndAResultWithoutSensorDataIsDropped() {
        TalvizoContext.getInstance().setUserId("1000");
        // The empty program name is the row the server refuses, so it must stay unuploaded; the
        // other row has no sensor data and is deleted without being sent.
        storeUnuploaded("", 1_700_000_000L, true);
        storeUnuploaded("梦幻睡眠", 1_700_001_000L, false);
        int before = server.uploads().size();
        signedInMain();
        waitFor(() -> DatabaseManager.getInstance(app).getUnuploadedResults().size() == 1);
        // Two more seconds let any retry run, so the checks below hold after the app settles.
        idle(2000);
        List<TestingResult> left = DatabaseManager.getInstance(app).getUnuploadedResults();
        assertEquals(1, left.size());
        assertTrue(left.get(0).getData().contains("\"programName\":\"\""));
        // The upload count is unchanged: the refused row was not stored by the server and the
        // dropped one was never sent.
        assertEquals(before, server.uploads().size());
    }

    @Test
    public void anExpiredTokenIsFetchedAgainAndALiveOneKept() {
        // A timestamp one minute in the past marks the token as expired at startup, so the main
        // screen must fetch a new one.
        TalvizoContext.getInstance().updateToken("a-token-from-yesterday");
        TalvizoContext.getInstance().setTimestamp(System.currentTimeMillis() - 60_000L);
        signedInMain();
        waitFor(() -> !"a-token-from-yesterday".equals(TalvizoContext.getInstance().getToken()));
        String fresh = TalvizoContext.getInstance().getToken();
        // The new timestamp lies more than an hour ahead, so it is the token's expiry, not the
        // time it was fetched.
        assertTrue(TalvizoContext.getInstance().getTimestamp() > System.currentTimeMillis() + 3_600_000L);

        idle(3_600_000L); // the hourly check keeps a token that still runs
        idle(2000);
        // After an hour the same token is still held, because its expiry has not passed yet.
        assertEquals(fresh, TalvizoContext.getInstance().getToken());
    }
}
