/*
 * Drives the launcher intent through the app's two entry paths and checks that each ends on the
 * login screen with its button shown. The first run passes the agreement dialog and the guide
 * pager on the launcher screen. A later run relies on the "setting" preferences that the second
 * test writes by hand. Each step starts the intent that the previous screen started.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the first run's agreement and guide, and later runs through the splash, reach the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstRunAgreesAndPagesTheGuideToLogin() {
        GuideActivity guide = start(launcher());
        // The agreement dialog shows up only after the looper has run for a while, so 600 ms of
        // looper time pass before the latest dialog is read.
        idle(600);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button agree = dialog.findViewById(R.id.dialog_btn_agreed);
        ScrollView text = dialog.findViewById(R.id.contents_sv);
        // The dialog shows two texts in turn, and both are gated the same way: agree stays
        // disabled until the text has been scrolled to its end.
        for (int page = 0; page < 2; page++) {
            assertFalse("agree waits for the end of the text", agree.isEnabled());
            // Scrolling by the content's height minus the viewport's height lands exactly at the
            // bottom, which is what enables agree.
            text.scrollTo(0, text.getChildAt(0).getMeasuredHeight() - text.getHeight());
            // the framework tells scroll listeners on its next draw, which Robolectric's window doesn't make
            ReflectionHelpers.callInstanceMethod(text.getViewTreeObserver(), "dispatchOnScrollChanged");
            assertTrue(agree.isEnabled());
            agree.performClick();
        }
        assertFalse(dialog.isShowing());
        SharedPreferences setting = app.getSharedPreferences("setting", 0);
        assertTrue(setting.getBoolean("isAgreed", false));

        ViewPager pager = guide.findViewById(R.id.guide_pager);
        // The third guide page carries the tap that leaves the guide, and that same tap records
        // not_first, which the second test sets by hand.
        pager.setCurrentItem(2);
        pager.getChildAt(2).performClick();
        Intent next = nextScreen();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setting.getBoolean("not_first", false));
        LoginActivity login = start(next);
        assertTrue(login.findViewById(R.id.login_btn).isShown());
    }

    @Test
    public void laterRunGoesThroughTheSplashToLogin() {
        // With not_first set and apprunning_first cleared, the launcher screen forwards to the
        // splash instead of showing the agreement and the guide.
        app.getSharedPreferences("setting", 0).edit().putBoolean("not_first", true)
                .putBoolean("apprunning_first", false).apply();
        start(launcher());
        Intent splash = nextScreen();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        start(splash);
        assertTrue(TalvizoContext.getInstance().getDataPath().endsWith("cioo/psy/ms/"));
        Intent login = nextScreen();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(start(login).findViewById(R.id.login_btn).isShown());
        // Login is the last stop, so nothing more has been started after it.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }
}
