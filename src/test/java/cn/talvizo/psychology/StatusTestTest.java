/*
 * Runs the status test end to end under Robolectric, with a simulated sensor on the Bluetooth
 * link. The main screen connects the sensor. The testing screen turns about 300 s of streamed
 * pulse into a saved database row and a server upload. The result screen maps the indices to
 * levels, colours and suggestion paragraphs. setUp hosts the UART service and builds the sensor
 * before any screen opens. band, text and color recompute the expected tables from the uploaded
 * numbers, and open with endFinished stands in for Android ending screens that finished mid-test.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.utils.DownloadTestingDataUtils;
import stub.device.SensorStandIn;

/** Job 18: the status test from the main screen's tile, saved, uploaded, and its result screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusTestTest extends AppTestBase {

    /**
     * The colours run from the worst (index 0, red) to the best (index 4). The stress tables use
     * them the other way round, so a low stress gets LEVEL_COLORS[4].
     */
    private static final int[] LEVEL_COLORS = {Color.RED, Color.rgb(252, 176, 13), Color.rgb(176, 176, 13),
            Color.rgb(0, 186, 247), Color.rgb(0, 180, 253)};
    /**
     * Every controller that open has built, in order. JUnit makes a new test instance per method,
     * so each test starts with an empty list, and index 0 is its first screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private SensorStandIn sensor;

    @Before
    public void setUp() {
        // Every media source reports a 60 s length, so the sounds the screens play have a duration
        // to run against.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TalvizoContext.getInstance().setUserId("1000");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        hostUartService();
        // The sensor is built after the service is hosted. Its last argument is the battery level
        // the engine reports once it is connected, which the tests wait for as proof of the link.
        sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
    }

    /** Starts a screen and keeps its controller, so that it can end as Android ends a finished screen. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        try {
            // setup() takes the screen through create, start and resume to visible. The class
            // comes from the intent's component, so any screen a test has navigated to can be
            // opened this way.
            ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Android ends the screens that finished. */
    private void endFinished() {
        for (ActivityController<?> screen : screens) {
            // The list is never pruned, so the isDestroyed check keeps a later call from
            // destroying the same controller twice.
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** The main screen once it has its auth token. */
    private NewMainActivity mainScreen() {
        NewMainActivity main = openMainScreen(new Intent(app, NewMainActivity.class)).get();
        // The token lives in the shared context, so callers can rely on it being set once this
        // returns.
        waitFor(() -> TalvizoContext.getInstance().getToken() != null);
        return main;
    }

    /**
     * Wears the sensor: the pulse and the looper's clock go on together, 10 s at a time. The pulse starts a
     * moment after the link is up, as a worn sensor's does (the screen drops a signal report that follows
     * the last one within 50 ms).
     */
    private void wear(int seconds, double bpm) {
        waitFor(sensor::isStreaming);
        try {
            // This is a real-time sleep, not looper time: it widens the wall-clock gap before the
            // first pulse without running any scheduled work.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Seconds go in 10 s chunks, so counts that are not a multiple of 10 round up: wear(15,
        // ...) streams two chunks, 20 s in all.
        for (int t = 0; t < seconds; t += 10) {
            sensor.stream(pulse(10, bpm));
            idle(10000);
        }
    }

    /** The index of the first bound the value does not exceed (the level tables' inclusive upper bounds). */
    private static int band(int value, int... bounds) {
        int i = 0;
        // For example, band(36, 35, 50, 75, 100): 36 > 35 moves i to 1, and 36 ≤ 50 stops it
        // there. The loop never passes the last index, so 101, above every bound, still gets index
        // 3.
        while (i < bounds.length - 1 && value > bounds[i]) {
            i++;
        }
        return i;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int color(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getCurrentTextColor();
    }

    private TestResultActivity resultScreen(int balance, int stress, int psi, int active, int msi, int calculated,
                                            int heartRate, int stability) {
        // Opens the result screen straight from extras with the names the testing screen sends.
        // This lets the level tables be checked at chosen values with no sensor; the duration is
        // fixed text.
        Intent intent = new Intent(app, TestResultActivity.class).putExtra("ANS_balance", balance)
                .putExtra("stress_index", stress).putExtra("PSI", psi).putExtra("ANS_active", active)
                .putExtra("MSI", msi).putExtra("calculated_score", calculated).putExtra("heart_rate", heartRate)
                .putExtra("stabilityindex", stability).putExtra("duration", "5分钟");
        return start(intent);
    }

    @Test
    public void aTestFromTheTileIsSavedUploadedAndShown() {
        NewMainActivity main = mainScreen();
        // The sensor advertises until the main screen's scan connects it, and a battery of 80
        // reaching the engine shows that the link is up.
        waitFor(sensor::advertise);
        waitFor(() -> Engine.getInstance().getDeviceBattery() == 80);
        main.findViewById(R.id.test_linerlayout).performClick();
        Intent next = nextScreen();
        assertEquals(TestingActivity.class.getName(), next.getComponent().getClassName());
        TestingActivity testing = start(next);
        // 320 s of pulse covers the 300 s span that the saved row records below.
        wear(320, 70);
        Intent shown = nextScreen();
        assertEquals(TestResultActivity.class.getName(), shown.getComponent().getClassName());
        // The testing screen finishes itself as it starts the result screen.
        assertTrue(testing.isFinishing());

        List<TestingResult> rows = DatabaseManager.getInstance(app).getAllTestingResults();
        assertEquals(1, rows.size());
        assertEquals(0, (int) rows.get(0).getTestType());
        assertTrue(rows.get(0).getIsUpload());
        JsonObject saved = JsonParser.parseString(rows.get(0).getData()).getAsJsonObject();
        List<JsonObject> uploads = server.uploads();
        // The newest upload is taken as this test's.
        JsonObject upload = uploads.get(uploads.size() - 1);
        assertEquals("状态检测", upload.get("project_name").getAsString());
        assertEquals("1000", upload.get("userId").getAsString());
        assertEquals("CS20240001", upload.get("Device_id").getAsString());
        assertEquals("1", upload.get("Finish_mark").getAsString());
        // Start and end are epoch milliseconds, so their gap divided by 1000 is the test's length
        // in seconds.
        assertEquals(300, (saved.get("endTime").getAsLong() - saved.get("startTime").getAsLong()) / 1000);
        assertEquals(rows.get(0).getTestingTime().getTime(), saved.get("startTime").getAsLong());
        JsonObject ex = JsonParser.parseString(upload.get("data").getAsString()).getAsJsonObject().getAsJsonObject("exData");
        int stress = ex.get("stress_index").getAsInt();
        int msi = ex.get("MSI").getAsInt();
        int psi = ex.get("PSI").getAsInt();
        int balance = ex.get("ANS_balance").getAsInt();
        int active = ex.get("ANS_active").getAsInt();
        int heartRate = ex.get("heart_rate").getAsInt();
        // A 70 bpm pulse must come back as a rate within 5 bpm of it.
        assertTrue(heartRate >= 65 && heartRate <= 75);
        assertEquals(stress, saved.get("stress").getAsInt());
        // The saved paragraph is picked from suggest_txt with bounds 10, 25, 45, 70 and 100. For
        // example, a stress of 30 passes 10 and 25 and picks index 2.
        assertEquals(app.getResources().getStringArray(R.array.suggest_txt)[band(stress, 10, 25, 45, 70, 100)],
                saved.get("result").getAsString());

        TestResultActivity result = start(shown);
        String[] stressLabels = {"低", "中", "高", "很高"};
        // The labels run from low to very high, while the colours go from the best to red, so each
        // label pairs with the opposite end of LEVEL_COLORS.
        int[] stressColors = {LEVEL_COLORS[4], LEVEL_COLORS[2], LEVEL_COLORS[1], LEVEL_COLORS[0]};
        assertEquals(String.valueOf(stress), text(result, R.id.stress_score));
        assertEquals(stressLabels[band(stress, 35, 50, 75, 100)], text(result, R.id.stress_level));
        assertEquals(stressColors[band(stress, 35, 50, 75, 100)], color(result, R.id.stress_level));
        assertEquals(String.valueOf(psi), text(result, R.id.tv_ps_score));
        assertEquals(stressLabels[band(psi, 35, 50, 75, 100)], text(result, R.id.tv_ps_level));
        // Balance has its own three-band table, with bounds 40 and 65.
        assertEquals(new String[]{"偏低", "适中", "偏高"}[band(balance, 40, 65, 100)], text(result, R.id.tv_anb_level));
        assertEquals(stressLabels[band(active, 35, 50, 75, 100)], text(result, R.id.tv_ana_level));
        assertEquals(String.valueOf(heartRate), text(result, R.id.heart_score));
        assertEquals("正常", text(result, R.id.heart_level));
        assertEquals(new String[]{"低", "较低", "适中", "高", "很高"}[band(msi, 15, 30, 50, 70, 100)], text(result, R.id.score));
        // Only the first three characters are compared, so the field may carry more text after the
        // duration that was passed in.
        assertEquals("5分钟", text(result, R.id.training_duration_score).substring(0, 3));
        String suggestion = text(result, R.id.suggestion);
        // The suggestion joins three paragraphs in order: balance first, stress in the middle and
        // active last, each picked by its own band.
        assertTrue(suggestion.startsWith(app.getResources().getStringArray(R.array.report_attr_testemotion_jxb)[band(balance, 40, 65, 100)]));
        assertTrue(suggestion.contains(app.getResources().getStringArray(R.array.report_attr_teststress_jxb)[band(stress, 35, 50, 75, 100)]));
        assertTrue(suggestion.endsWith(app.getResources().getStringArray(R.array.report_attr_testselfhealingpower_jxb)[band(active, 35, 50, 75, 100)]));
    }

    @Test
    public void testsInARowEachFollowTheirOwnPulse() {
        NewMainActivity main = mainScreen();
        waitFor(sensor::advertise);
        waitFor(() -> Engine.getInstance().getDeviceBattery() == 80);
        // Two tests run back to back from one main screen, and each upload's heart rate must
        // follow the pulse worn for that test, not the one before.
        for (int bpm : new int[]{60, 100}) {
            main.findViewById(R.id.test_linerlayout).performClick();
            open(nextScreen());
            wear(320, bpm);
            assertEquals(TestResultActivity.class.getName(), nextScreen().getComponent().getClassName());
            // Destroys the finished testing screen, so that only one testing screen is alive in
            // the next round.
            endFinished();
            List<JsonObject> uploads = server.uploads();
            JsonObject ex = JsonParser.parseString(uploads.get(uploads.size() - 1).get("data").getAsString())
                    .getAsJsonObject().getAsJsonObject("exData");
            assertEquals(bpm, ex.get("heart_rate").getAsInt(), 5);
        }
    }

    @Test
    public void theLevelTablesAtTheirBoundsAndTheCombinedScore() {
        // These values sit exactly on bounds, and the bounds are inclusive. Balance 40 is still
        // the low band, stress 35 the lowest and psi 50 the second.
        TestResultActivity low = resultScreen(40, 35, 50, 35, 0, 49, 59, 50);
        assertEquals("偏低", text(low, R.id.tv_anb_level));
        assertEquals(LEVEL_COLORS[4], color(low, R.id.tv_anb_level));
        assertEquals("低", text(low, R.id.stress_level));
        assertEquals(LEVEL_COLORS[4], color(low, R.id.stress_level));
        assertEquals("中", text(low, R.id.tv_ps_level));
        // self-healing power runs the other way: a low one is red
        assertEquals("低", text(low, R.id.tv_ana_level));
        assertEquals(Color.RED, color(low, R.id.tv_ana_level));
        // A heart rate of 59 is low and shown in red, and a stability of 50 gives the low accuracy
        // text.
        assertEquals("低", text(low, R.id.heart_level));
        assertEquals(Color.RED, color(low, R.id.heart_level));
        assertTrue(text(low, R.id.accuracy).endsWith(app.getString(R.string.accuracy_low)));
        // no mental stress index: the combined score (49) is shown
        assertEquals("适中", text(low, R.id.score));

        // One step above each bound moves up a band: balance 41 and stress 36 go up one, and psi
        // 100 and active 76 reach the top. MSI 71 is used over the combined 10 and lands in the
        // top band of the 15, 30, 50, 70, 100 table. 99 bpm stays normal, and a stability of 76
        // gives the high accuracy.
        TestResultActivity high = resultScreen(41, 36, 100, 76, 71, 10, 99, 76);
        assertEquals("适中", text(high, R.id.tv_anb_level));
        assertEquals("中", text(high, R.id.stress_level));
        assertEquals(LEVEL_COLORS[2], color(high, R.id.stress_level));
        assertEquals("很高", text(high, R.id.tv_ps_level));
        assertEquals(Color.RED, color(high, R.id.tv_ps_level));
        assertEquals("很高", text(high, R.id.tv_ana_level));
        assertEquals(LEVEL_COLORS[4], color(high, R.id.tv_ana_level));
        assertEquals("正常", text(high, R.id.heart_level));
        assertTrue(text(high, R.id.accuracy).endsWith(app.getString(R.string.accuracy_high)));
        assertEquals("很高", text(high, R.id.score));

        // above the tables: no level and no paragraph; an index of 101 falls back to the combined score
        TestResultActivity over = resultScreen(101, 101, 101, 101, 101, 30, 100, 51);
        assertEquals("", text(over, R.id.stress_level));
        assertEquals("", text(over, R.id.suggestion).trim());
        assertEquals("高", text(over, R.id.heart_level));
        assertTrue(text(over, R.id.accuracy).endsWith(app.getString(R.string.accuracy_middle)));
        assertEquals("较低", text(over, R.id.score));

        // the combined score: stress best at 30, capped 40 away; hrv counts 30%
        assertEquals(85f, DownloadTestingDataUtils.computeScore(3000, 5000), 0.01f);
        assertEquals(100f, DownloadTestingDataUtils.computeScore(3050, 0), 0.01f);
        assertEquals(30f, DownloadTestingDataUtils.computeScore(7000, 0), 0.01f);
        assertEquals(30f, DownloadTestingDataUtils.computeScore(9900, 0), 0.01f);
        assertEquals(50f, DownloadTestingDataUtils.computeScore(1000, 5000), 0.01f);
    }

    @Test
    public void backingOutRightAfterTheSignalIsLostEndsTheTest() {
        // No main screen runs in this test, so the test installs the engine's package itself.
        installMindPackage();
        TestingActivity testing = open(new Intent(app, TestingActivity.class));
        // The testing screen is the only one opened here, so its controller is the first in the
        // list.
        ActivityController<?> screen = screens.get(0);
        waitFor(sensor::advertise);
        wear(20, 70);
        // The dialog goes away once the pulse gives a signal.
        waitFor(() -> !testing.exceptionDialog.isAdded());
        // the sensor slips off: no pulse for 3 s loses the signal and brings the dialog back
        waitFor(() -> testing.exceptionDialog.isAdded());
        // back twice at once
        testing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        testing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two presses together still only finish the screen; the lifecycle after that is driven by
        // hand below.
        assertTrue(testing.isFinishing());
        // Android pauses it, resumes the screen below, and ends it once that one is idle
        screen.pause();
        // A second of looper time between pause and stop stands in for the wait until the screen
        // below is idle.
        idle(1000);
        screen.stop().destroy();
        assertTrue(testing.isDestroyed());
    }

    @Test
    public void aLostSensorPausesTheTestAndARefusedUploadIsKeptForLater() {
        // on a phone the app has run on before, the test opens before the app has its auth token: the server refuses the upload
        installMindPackage();
        TestingActivity testing = open(new Intent(app, TestingActivity.class));
        waitFor(sensor::advertise);
        wear(100, 70);
        String left = text(testing, R.id.countdown);
        // The countdown is zero-padded mm:ss, so comparing strings compares times. After 100 s of
        // a five-minute test it must be below 04:00.
        assertTrue(left.compareTo("04:00") < 0);

        sensor.disconnect();
        waitFor(() -> testing.exceptionDialog.isAdded());
        idle(1500);
        // The animation field is read by reflection to confirm that the dialog shows the Bluetooth
        // error resource.
        assertEquals(R.raw.bt_exception, (int) ReflectionHelpers.getField(testing.exceptionDialog.gifView, "resourceId"));
        assertEquals("-----", text(testing, R.id.heart_rate));
        // Two 30 s spans pass with no sensor: the countdown must not move, and no result screen
        // may start.
        idle(30000);
        String paused = text(testing, R.id.countdown);
        idle(30000);
        assertEquals(paused, text(testing, R.id.countdown));
        assertNull(shadowOf(app).getNextStartedActivity());

        // the sensor comes back: the app's scan finds it, and the test goes on where it stopped
        waitFor(sensor::advertise);
        wear(10, 70);
        assertFalse(testing.exceptionDialog.isAdded());
        // Once the sensor is back, the countdown goes on from where it stood.
        assertTrue(text(testing, R.id.countdown).compareTo(paused) < 0);
        // 260 s more, added to the seconds worn before the loss, runs past the test's full length.
        wear(260, 70);
        Intent shown = nextScreen();
        assertEquals(TestResultActivity.class.getName(), shown.getComponent().getClassName());
        // The refused upload shows its message as a toast, and its row stays among the unuploaded
        // results.
        assertEquals("token无效", ShadowToast.getTextOfLatestToast());
        List<TestingResult> rows = DatabaseManager.getInstance(app).getUnuploadedResults();
        assertEquals(1, rows.size());
        // Uploads are counted before the main screen opens, so the resend shows up as exactly one
        // more.
        int before = server.uploads().size();
        endFinished();

        // later the main screen gets its token and sends what was kept
        mainScreen();
        // The wait ends once the main screen has sent every kept row.
        waitFor(() -> DatabaseManager.getInstance(app).getUnuploadedResults().isEmpty());
        List<JsonObject> uploads = server.uploads();
        assertEquals(before + 1, uploads.size());
        JsonObject upload = uploads.get(uploads.size() - 1);
        assertEquals("状态检测", upload.get("project_name").getAsString());
        assertEquals("1000", upload.get("userId").getAsString());
        JsonObject ex = JsonParser.parseString(upload.get("data").getAsString()).getAsJsonObject().getAsJsonObject("exData");
        // The resent data carries the same indices that the result screen was given.
        assertEquals(shown.getIntExtra("stress_index", -1), ex.get("stress_index").getAsInt());
        assertEquals(shown.getIntExtra("MSI", -1), ex.get("MSI").getAsInt());
    }
}
