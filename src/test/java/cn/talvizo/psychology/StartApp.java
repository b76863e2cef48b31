/*
 * A single Robolectric test replays a first run from the manifest's launcher intent and prints one
 * line per screen, dialog and connected sensor. The guide screen shows the agreement dialog, which
 * is scrolled to its end and accepted for both pages. The guide pager's last page leads to the
 * login screen, where the demo account logs in. The main screen then connects a SensorStandIn and
 * binds its serial to the account. Each next screen is taken from the intent the previous one
 * started.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.talvizo.psychology.mind.engine.Engine;
import stub.device.SensorStandIn;

/**
 * The README's start command (not part of the test suite): starts the app as Android does, from the
 * manifest's launcher, with the server stand-in running, goes through the first run's agreement and guide,
 * logs in with the server's demo account and connects the sensor stand-in, printing each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    private static void show(Activity screen) {
        // Idling first lets a title set while the screen starts be in place before it is printed.
        idle(100);
        System.out.println("[screen] " + screen.getClass().getSimpleName() + "  \"" + screen.getTitle() + "\"");
    }

    @Test
    public void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GuideActivity guide = start(launcher);
        show(guide);
        // 600 ms after the guide starts, the agreement dialog has appeared and can be read as the
        // latest dialog.
        idle(600);
        Dialog agreement = ShadowDialog.getLatestDialog();
        // The same dialog object serves both pages, so its title and text are read again on each
        // pass.
        for (int page = 0; page < 2; page++) {
            System.out.println("[dialog] " + ((TextView) agreement.findViewById(R.id.dialog_title)).getText() + ": 同意");
            ScrollView text = agreement.findViewById(R.id.contents_sv);
            // Scrolls to the bottom, the content's height minus the view's height; for example,
            // 3000 px of text in a 1200 px view scrolls to 1800.
            text.scrollTo(0, text.getChildAt(0).getMeasuredHeight() - text.getHeight());
            // The scroll-changed event is dispatched by reflection, so listeners on the view tree
            // see the new position before the agree button is clicked.
            ReflectionHelpers.callInstanceMethod(text.getViewTreeObserver(), "dispatchOnScrollChanged");
            agreement.findViewById(R.id.dialog_btn_agreed).performClick();
        }
        ViewPager pager = guide.findViewById(R.id.guide_pager);
        pager.setCurrentItem(2);
        // Clicking the third page's view leaves the guide; the screen it starts is the login.
        pager.getChildAt(2).performClick();

        LoginActivity login = start(nextScreen());
        show(login);
        agreeOnPage(login, R.id.agreement_view);
        agreeOnPage(login, R.id.privacy_view);
        ((EditText) login.findViewById(R.id.user_name)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo12345");
        System.out.println("[login] demo");
        login.findViewById(R.id.login_btn).performClick();

        hostUartService();
        SensorStandIn sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
        NewMainActivity main = openMainScreen(nextScreen()).get();
        show(main);
        waitFor(sensor::advertise);
        // The bind is done once the account's serial is no longer empty.
        waitFor(() -> !server.account("demo").get("serial_num").getAsString().isEmpty());
        System.out.println("[sensor] " + SensorStandIn.NAME + " connected, battery " + Engine.getInstance().getDeviceBattery()
                + "%, bound to " + server.account("demo").get("serial_num").getAsString());
        com.google.android.material.navigation.NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer header shows the name of the user who logged in.
        System.out.println("[drawer] " + ((TextView) drawer.getHeaderView(0).findViewById(R.id.user_name)).getText());
    }
}
