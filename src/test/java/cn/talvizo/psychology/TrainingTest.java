/*
 * Drives breath training, yoga training and the evaluation under Robolectric against a simulated
 * sensor, and checks their timing, uploads, scores and result screens. open lays each screen out
 * and gives it window focus, and endFinished tears down those that finished. loggedInWithTheSensor
 * runs the real login and main screens, so that the engine has its token and a connected sensor
 * before a training screen opens. wear streams one second of pulse per second of looper time, and
 * breatheUntil draws the breathing ring in looper-clock steps. yogaOnItsOwn lets a test call the
 * yoga screen's engine callbacks directly.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.talvizo.psychology.breath.view.RoundProgressBar;
import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.utils.DownloadTestingDataUtils;
import cn.talvizo.psychology.utils.GetTestResultRequestUtils;
import stub.device.SensorStandIn;

/** Jobs 21, 22 and 23: breath training, yoga training, the evaluation and its result. */
@RunWith(RobolectricTestRunner.class)
// the breathing ring times itself with System.currentTimeMillis: instrumented, it follows the looper's clock
@Config(instrumentedPackages = "cn.talvizo.psychology.breath")
public class TrainingTest extends AppTestBase {

    /**
     * Controllers opened in this test, newest last, kept for endFinished.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private SensorStandIn sensor;

    @Before
    public void mediaPlays() {
        // Every media source reports 60 s, so the training sounds have a length to play against.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    /** Starts a screen and, once it is laid out, gives its window the focus, as Android does after its first draw. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        try {
            ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.add(screen);
            // 100 ms of looper time lets the first layout run before the focus arrives.
            idle(100);
            screen.windowFocusChanged(true);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Android ends the screens that finished. */
    private void endFinished() {
        for (ActivityController<?> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Logs in as the demo user; the main screen installs the engine's package, gets its token and connects the sensor. */
    private ActivityController<NewMainActivity> loggedInWithTheSensor() {
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        // Both agreement pages are accepted before the login.
        agreeOnPage(login, R.id.agreement_view);
        agreeOnPage(login, R.id.privacy_view);
        Intent main = logIn(login, "demo", "demo12345");
        // The finished login screen is destroyed before the main screen takes over.
        endFinished();
        // The service and the sensor exist before the main screen opens, so its scan can find the
        // sensor.
        hostUartService();
        sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
        ActivityController<NewMainActivity> screen = openMainScreen(main);
        waitFor(() -> TalvizoContext.getInstance().getToken() != null);
        waitFor(sensor::advertise);
        waitFor(() -> Engine.getInstance().getDeviceBattery() == 80);
        return screen;
    }

    /** Wears the sensor while the screen runs: the pulse and the looper's clock go on together, a second at a time. */
    private void wear(Activity screen, int seconds) {
        waitFor(sensor::isStreaming);
        // The pulse is made in one piece and cut into slices of 100 samples, one per second, so it
        // stays continuous across slices. A screen that finishes early ends the stream.
        int[] samples = pulse(seconds, 62);
        for (int s = 0; s < seconds && !screen.isFinishing(); s++) {
            sensor.stream(Arrays.copyOfRange(samples, s * 100, s * 100 + 100));
            idle(1000);
        }
    }

    /** Draws the ring as the window would, in steps of the looper's clock, until the prompt starts with text; returns the time it took. */
    private static long breatheUntil(RoundProgressBar ring, TextView prompt, String text) {
        // An off-screen bitmap gives draw a canvas to work on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        long start = SystemClock.uptimeMillis();
        while (!prompt.getText().toString().startsWith(text)) {
            // If the prompt does not change within 200 s of looper time, the test fails and
            // reports the prompt it is stuck on.
            assertTrue("still " + prompt.getText(), SystemClock.uptimeMillis() - start < 200000);
            ring.draw(canvas);
            // Steps of 10 ms set the resolution of the time that is returned.
            idle(10);
        }
        return SystemClock.uptimeMillis() - start;
    }

    /** A tap; ButterKnife takes the next one once the looper has run. */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle(0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void breathTrainingFromTheTileRunsItsBreathsToTheEnd() {
        TalvizoContext.getInstance().setUserId("1000");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        hostUartService();
        open(new Intent(app, NewMainActivity.class)).findViewById(R.id.quick_breath).performClick();
        Intent next = nextScreen();
        assertEquals(BreathTrainActivity.class.getName(), next.getComponent().getClassName());
        BreathTrainActivity breath = open(next);
        TextView prompt = breath.findViewById(R.id.tv_breath_text);
        // Picking the second rhythm selects its button and clears the first.
        click(breath, R.id.tv_time_two);
        assertTrue(breath.tvTimeTwo.isSelected());
        assertFalse(breath.tvTimeOne.isSelected());
        click(breath, R.id.tv_start);
        assertEquals("暂停", text(breath, R.id.tv_start));
        assertEquals("吸气 1/10", prompt.getText().toString());
        breatheUntil(breath.rpbBreath, prompt, "呼气 1/10");
        // the breathing frames play into the image
        Set<Bitmap> frames = new HashSet<>();
        // add returns true only for a bitmap not seen before, so the wait ends when the third
        // distinct frame is shown.
        waitFor(() -> frames.add(((BitmapDrawable) breath.ivView.getDrawable()).getBitmap()) && frames.size() >= 3);
        breatheUntil(breath.rpbBreath, prompt, "吸气 2/10");
        breatheUntil(breath.rpbBreath, prompt, "训练结束");
        assertEquals("训练结束，共完成10次呼吸", prompt.getText().toString());
        assertEquals("开始", text(breath, R.id.tv_start));
    }

    @Test
    public void yogaTrainsForSixMinutesThenUploadsAndReports() {
        ActivityController<NewMainActivity> main = loggedInWithTheSensor();
        // This is the order Android uses when a screen opens on top: the screen below pauses, the
        // new one starts, then the screen below stops.
        main.pause();
        YogaActivity yoga = open(new Intent(app, YogaActivity.class));
        main.stop();
        // 380 s covers the six-minute session, and the stream stops once the yoga screen finishes.
        wear(yoga, 380);
        Intent shown = nextScreen();
        assertEquals(TrainReportActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(yoga.isFinishing());
        // The timer still shows one second left when the screen finishes.
        assertEquals("00:01", text(yoga, R.id.yoga_time_left));
        assertTrue(text(yoga, R.id.score).matches("[0-9]+"));
        assertTrue(yoga.progressView.getCurrentCount() >= 99);

        // the row kept for a failed upload is gone: the server has it
        assertTrue(DatabaseManager.getInstance(app).getTestingResultsByType(1).isEmpty());
        List<JsonObject> uploads = server.uploads();
        JsonObject upload = uploads.get(uploads.size() - 1);
        assertEquals("心灵瑜伽", upload.get("programName").getAsString());
        assertEquals("1000", upload.get("userId").getAsString());
        int score = upload.getAsJsonObject("data").get("score").getAsInt();
        // finalScore is kept at a hundred times the score that was uploaded.
        assertEquals(yoga.finalScore / 100, score);
        assertEquals(score, shown.getIntExtra("score", -1));
        assertEquals(upload.getAsJsonObject("data").get("stress").getAsInt(), shown.getIntExtra("stress_index", -1));
        assertEquals(upload.getAsJsonObject("data").get("heartRate").getAsInt(), shown.getIntExtra("heart_rate", -1));

        TrainReportActivity report = open(shown);
        // The finished yoga screen is destroyed only after the report is open.
        endFinished();
        assertEquals(app.getResources().getStringArray(R.array.history_report_name)[1], report.toolbar.getTitle().toString());
        assertEquals(app.getString(R.string.practice_score) + "：" + score, text(report, R.id.score_txt));

        // back on the main screen, the sensor goes out of range and comes back: the main screen has it again
        report.finish();
        // Finishing the report and restarting the main screen brings the main screen back to the
        // front.
        main.restart().resume();
        endFinished();
        sensor.disconnect();
        idle(1000);
        // The new battery level reaches the engine only through the new link, which tells the
        // reconnection apart from the first connection.
        sensor.setBattery(60);
        waitFor(sensor::advertise);
        waitFor(() -> Engine.getInstance().getDeviceBattery() == 60);
    }

    @Test
    public void anEvaluationMeasuresThreeMinutesAndShowsItsLevel() {
        loggedInWithTheSensor();
        EvaluateActivity evaluate = open(new Intent(app, EvaluateActivity.class));
        // The help menu item starts the help screen, which loads the bundled help page.
        shadowOf(evaluate).clickMenuItem(R.id.help);
        Intent help = nextScreen();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpScreen = open(help);
        assertEquals("file:///android_asset/help/help.html", shadowOf((WebView) helpScreen.findViewById(R.id.web_view)).getLastLoadedUrl());

        // 200 s covers the three-minute evaluation.
        wear(evaluate, 200);
        Intent shown = nextScreen();
        assertEquals(EvaluateResultActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("00:00", text(evaluate, R.id.countdown));
        List<JsonObject> uploads = server.uploads();
        JsonObject upload = uploads.get(uploads.size() - 1);
        assertEquals("评估", upload.get("project_name").getAsString());
        int score = shown.getIntExtra("score", -1);
        // The shown score is computeScore of the last result's stress and score, both scaled by
        // 100, allowed to differ by 1.
        assertEquals((int) DownloadTestingDataUtils.computeScore(GetTestResultRequestUtils.lastResult.getStress() * 100,
                GetTestResultRequestUtils.lastResult.getScore() * 100), score, 1);

        EvaluateResultActivity result = open(shown);
        // Levels by score: above 80 is the top level, above 50 the middle one and the rest the
        // lowest, so a score of exactly 80 gets the middle level.
        String level = score > 80 ? "良好" : score > 50 ? "一般" : "较差";
        assertEquals(String.format(app.getString(R.string.evaluate_result_txt), level), text(result, R.id.result));
    }

    @Test
    public void eachRhythmBreathesAsLongAsItsButtonSays() {
        int[] buttons = {R.id.tv_time_one, R.id.tv_time_two, R.id.tv_time_three, R.id.tv_time_four, R.id.tv_time_five, R.id.tv_time_six};
        // Each button's label is the length of a whole breath.
        String[] seconds = {"6.5", "8.5", "10.5", "12.5", "14.5", "16.5"};
        for (int i = 0; i < buttons.length; i++) {
            BreathTrainActivity breath = open(new Intent(app, BreathTrainActivity.class));
            TextView prompt = breath.findViewById(R.id.tv_breath_text);
            assertEquals(seconds[i] + "秒", text(breath, buttons[i]));
            click(breath, buttons[i]);
            click(breath, R.id.tv_start);
            // the ring fills while breathing in, half a breath, and empties while breathing out
            long half = (long) (Double.parseDouble(seconds[i]) * 500);
            assertEquals(half, breatheUntil(breath.rpbBreath, prompt, "呼气 1/10"), 50);
            assertEquals(half, breatheUntil(breath.rpbBreath, prompt, "吸气 2/10"), 50);
            breath.finish();
            endFinished();
        }
    }

    /** The yoga screen with no sensor: the test plays the engine's side, a good signal, then states. */
    private YogaActivity yogaOnItsOwn() {
        YogaActivity yoga = open(new Intent(app, YogaActivity.class));
        yoga.onError(-1000);
        return yoga;
    }

    @Test
    public void theYogaScoreWeighsTheTimeInEachRelaxLevelAndAQuickFinish() {
        TalvizoContext.getInstance().setUserId("1000");
        hostUartService();
        YogaActivity yoga = yogaOnItsOwn();
        // half the six minutes tense (relax under 20), a quarter a little relaxed (20-39), a quarter deeply (80 up)
        int[] relax = {10, 30, 90};
        int[] seconds = {180, 90, 90};
        for (int level = 0; level < relax.length; level++) {
            for (int s = 0; s < seconds[level]; s++) {
                // One state arrives per second of looper time, with the middle argument held at
                // 100.
                yoga.onPsychologyState(relax[level], 100, 0);
                idle(1000);
            }
        }
        // Two more seconds let the six-minute timer reach its end.
        idle(2000);
        assertEquals("00:01", text(yoga, R.id.yoga_time_left));
        // Stability comes from the engine's index 1: nothing at or below 4000, then 35 points per
        // 6000 above it, so 7000 gives 3000 × 35 / 6000 = 17.
        int stability = Math.max(0, (Engine.getInstance().getIndex(1) - 4000) * 35 / 6000);
        // weighted seconds 180 + 90/2 + 90/5 = 243 of 360: (360 - 243) * 40 / 210 = 22 of the 40 points for calm
        assertEquals(Math.min(100, (22 + stability) * 100 / 130) * 100, yoga.finalScore);
        yoga.finish();
        endFinished();

        // fully engaged and deeply relaxed: the ball shrinks away in half a minute and the time earns the most
        yoga = yogaOnItsOwn();
        // The loop stops as soon as the ball is gone, after at most 120 s.
        for (int s = 0; s < 120 && yoga.ball.getVisibility() == View.VISIBLE; s++) {
            yoga.onPsychologyState(90, 2000, 0);
            idle(1000);
        }
        assertEquals(View.INVISIBLE, yoga.ball.getVisibility());
        assertEquals("92", text(yoga, R.id.score));
        String left = text(yoga, R.id.yoga_time_left);
        idle(5000);
        assertEquals("the time stops", left, text(yoga, R.id.yoga_time_left));
        // The timer still reads above 05:00, so less than a minute of the session was used.
        assertTrue(left.compareTo("05:00") > 0);
        assertEquals(100, yoga.finalScore);
        yoga.finish();
        endFinished();

        // updates 2.5 s apart take 5 px at a time: the last step, from 4 px, still ends at nothing
        yoga = yogaOnItsOwn();
        for (int s = 0; s < 30 && yoga.ball.getVisibility() == View.VISIBLE; s++) {
            yoga.onPsychologyState(90, 2000, 0);
            idle(2500);
        }
        assertEquals(View.INVISIBLE, yoga.ball.getVisibility());
    }

    @Test
    public void anEvaluationThatLosesTheSensorWaitsForItAndGoesOn() {
        TalvizoContext.getInstance().setUserId("1000");
        hostUartService();
        sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
        EvaluateActivity evaluate = open(new Intent(app, EvaluateActivity.class));
        waitFor(sensor::advertise);
        // 60 s into the three-minute evaluation, the countdown should read between 01:50 and
        // 02:00, which allows for the time before streaming starts.
        wear(evaluate, 60);
        String left = text(evaluate, R.id.countdown);
        assertTrue(left.compareTo("01:50") > 0 && left.compareTo("02:00") <= 0);
        sensor.disconnect();
        idle(30000);
        assertEquals("the time stands while the sensor is away", left, text(evaluate, R.id.countdown));
        waitFor(sensor::advertise);
        waitFor(sensor::isStreaming);
        // Three seconds after streaming resumes, the countdown has moved again.
        idle(3000);
        assertNotEquals(left, text(evaluate, R.id.countdown));
        // 140 s more, together with the 60 s already worn, covers the full 180 s.
        wear(evaluate, 140);
        Intent shown = nextScreen();
        assertEquals(EvaluateResultActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("00:00", text(evaluate, R.id.countdown));
    }
}
