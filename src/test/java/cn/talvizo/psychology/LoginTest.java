/*
 * Robolectric tests take the login screen through its two agreement views and a credential check,
 * then follow the intent it starts into the main screen. There a SensorStandIn advertises, and the
 * app connects, reads its battery and binds its serial to the server account. State shared between
 * steps lives in the TalvizoContext and Engine singletons and in the "setting" preferences, so the
 * tests assert on those as well as on the intents that are started. A test begins either from
 * loginScreen or from a user id set directly, and waitFor and idle advance the app until its
 * asynchronous steps land.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.talvizo.psychology.mind.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.device.SensorStandIn;

/** Jobs 2, 10 and 17: log in, keep the session, the main screen with the sensor connected. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Opens the login screen and accepts both agreement views before returning it, which is the
     * state every login in this class starts from.
     */
    private LoginActivity loginScreen() {
        LoginActivity login = start(new Intent(app, LoginActivity.class));
        agreeOnPage(login, R.id.agreement_view);
        agreeOnPage(login, R.id.privacy_view);
        return login;
    }

    @Test
    public void logsInReachesTheMainScreenAndConnectsTheSensor() {
        LoginActivity login = loginScreen();
        Intent main = logIn(login, "demo", "demo12345");
        assertEquals(NewMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("is_new_login_user", false));
        assertTrue(login.isFinishing());
        // The login keeps the user id in the "setting" preferences; the empty default makes a
        // missing write fail this comparison.
        assertEquals("1000", app.getSharedPreferences("setting", 0).getString("user_id", ""));

        // The UART service is hosted and the sensor is created before the main screen is built,
        // the same order the other sensor tests keep.
        hostUartService();
        SensorStandIn sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
        // setup() takes the screen through create, start and resume; the screen is then replaced,
        // so screen.get() is read again instead of kept.
        ActivityController<NewMainActivity> screen = Robolectric.buildActivity(NewMainActivity.class, main).setup();
        NewMainActivity first = screen.get();
        // the first start installs mind.pk and starts the screen again: as Android does, the old one ends first
        waitFor(() -> screen.get() != first);
        assertTrue(first.isDestroyed());
        // waitFor takes a condition, so advertise is repeated until it reports true.
        waitFor(sensor::advertise);
        // 80 is the battery level the sensor was created with, so seeing it in Engine shows that
        // data came over the link.
        waitFor(() -> Engine.getInstance().getDeviceBattery() == 80);
        waitFor(() -> "CS20240001".equals(server.account("demo").get("serial_num").getAsString()));
        // Lets remaining callbacks run, so a link dropped after binding still fails the check
        // below.
        idle(100);
        assertTrue(sensor.isConnected());
    }

    @Test
    public void aRestartRestoresTheSession() {
        logIn(loginScreen(), "demo", "demo12345");
        // a new process: nothing in memory, the application restores what the login kept
        TalvizoContext.getInstance().setLoggedIn(false);
        TalvizoContext.getInstance().setSessionId(null);
        ((TalvizoApplication) app).restoreSession();
        assertTrue(TalvizoContext.getInstance().getLoggedIn());
        assertEquals("1000", TalvizoContext.getInstance().getUserId());
        start(new Intent(app, LoginActivity.class));
        // With the restored session, opening the login screen forwards straight to the main
        // screen.
        assertEquals(NewMainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() {
        LoginActivity login = loginScreen();
        type((EditText) login.findViewById(R.id.user_name), "demo");
        type((EditText) login.findViewById(R.id.password), "wrong-password");
        login.findViewById(R.id.login_btn).performClick();
        // The server's refusal arrives later as a toast, hence the wait; the empty-password check
        // answers at once, so the second toast is asserted right after its click.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type((EditText) login.findViewById(R.id.password), "");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        // No screen started and the login not finishing: neither refusal leaves the login screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void noSensorFoundIsShown() {
        // Setting the user id directly skips the login; no sensor exists in this test, so scans
        // hear nothing.
        TalvizoContext.getInstance().setUserId("1000");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UartService uart = hostUartService();
        ActivityController<NewMainActivity> screen = openMainScreen(new Intent(app, NewMainActivity.class));
        // 9000 ms lets a scan run out without a result before the tip text is read.
        idle(9000);
        assertEquals(app.getString(R.string.bt_device_not_found), ((TextView) screen.get().findViewById(R.id.bt_tips_txt)).getText().toString());
        // the user leaves while the next scan waits: Android ends the screen, then the service nothing binds now
        screen.pause().stop().destroy();
        uart.onDestroy();
        idle(9000);
        // A second 9000 ms passes the point where another scan would start; an empty callback list
        // means nothing scans after the screen and the service end.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aSensorHeardAgainWhileItsLinkComesUpIsDialledOnce() {
        TalvizoContext.getInstance().setUserId("1000");
        hostUartService();
        SensorStandIn sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
        openMainScreen(new Intent(app, NewMainActivity.class));
        // the radio hears the sensor advertise twice before the link the app asked for is up
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(sensor.address());
        for (int heard = 0; heard < 2; heard++) {
            // The callback list is copied because a callback may stop the scan and change the list
            // while it is being walked.
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -50, new byte[0]);
            }
        }
        List<BluetoothGatt> links = shadowOf(device).getBluetoothGatts();
        // Exactly one GATT link, still open: the second sighting neither dials again nor tears
        // down the first link.
        assertEquals(1, links.size());
        assertFalse(shadowOf(links.get(0)).isClosed());
    }
}
