/*
 * Plays the bee game end to end under Robolectric, acting as the game's JavaScript by calling
 * AppActivity.js2Native and reading back the strings the app evaluates through
 * Cocos2dxJavascriptJavaBridge. mainScreen logs in with a network and a SensorStandIn.
 * playBeeFromItsTile goes from the tile through DownloadActivity to the game's Intent with its
 * OBB, startGame sends the ready and start commands, and scoreAndStop ends the run and returns the
 * report Intent. AppActivity's static state and the bridge's record of evaluated strings last
 * across tests, so the @After resets both.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.Engine;
import stub.device.SensorStandIn;

/** Job 25: the cocos games from their tiles; the game's side of the JS bridge is played here. */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTestBase {

    /**
     * The program name is taken from the same array the app uses, so the upload filter matches
     * what the app sends for this game.
     */
    private static final String BEE = TestingResult.PSY_PROGRAM_NAMES[2];
    /**
     * Kept in a field because tests stream pulses into the sensor after startup.
     */
    private SensorStandIn sensor;
    /**
     * Kept so a test can destroy the game's activity itself.
     */
    private ActivityController<AppActivity> game;

    /** What AppActivity keeps in static fields goes with the process. */
    @After
    public void endGame() {
        // created, instance and exceptionDialog are set back to what a fresh process holds, since
        // the test JVM keeps statics between tests.
        ReflectionHelpers.setStaticField(AppActivity.class, "created", false);
        ReflectionHelpers.setStaticField(AppActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(AppActivity.class, "exceptionDialog", new ExceptionDialogFragment());
        // Clearing the bridge's record stops evaluated from matching strings a previous game
        // produced.
        Cocos2dxJavascriptJavaBridge.clearEvaluatedStrings();
    }

    /** A device with its storage mounted, on Wi-Fi or on no network. */
    private void network(boolean wifi) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is connected or disconnected on demand while mobile data is always disconnected,
        // so the wifi flag alone decides whether the app sees a network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
    }

    /** Logged in on the login screen, on the main screen with the sensor connected and the auth token in. */
    private NewMainActivity mainScreen() {
        network(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        LoginActivity login = start(new Intent(app, LoginActivity.class));
        agreeOnPage(login, R.id.agreement_view);
        agreeOnPage(login, R.id.privacy_view);
        Intent first = logIn(login, "demo", "demo12345");
        hostUartService();
        sensor = new SensorStandIn(app, "C1:00:5E:00:00:01", "CS20240001", 80);
        NewMainActivity main = openMainScreen(first).get();
        waitFor(sensor::advertise);
        // The battery level of 80 reaching the engine shows sensor data flows over the connection,
        // not just the advertisement.
        waitFor(() -> Engine.getInstance().getDeviceBattery() == 80);
        // Uploads at the game's end need the token, so it must be in before a test plays.
        waitFor(() -> !android.text.TextUtils.isEmpty(TalvizoContext.getInstance().getToken()));
        return main;
    }

    /** The game's JS calling into the app: the reply. */
    private static JSONObject js(String cmd, String content) throws Exception {
        // js2Native returns its reply as a JSON string; result 0 is the success the tests check
        // for.
        return new JSONObject(AppActivity.js2Native(cmd, content));
    }

    private static boolean evaluated(String text) {
        // A substring match, since the data is wrapped inside callback calls in the evaluated
        // strings.
        return Cocos2dxJavascriptJavaBridge.getEvaluatedStrings().stream().anyMatch(s -> s.contains(text));
    }

    private long beeUploads() {
        return server.uploads().stream().filter(u -> u.has("project_name")
                && BEE.equals(u.get("project_name").getAsString())).count();
    }

    /** The game the download opened, its engine started by the game's side. */
    private AppActivity startGame(Intent intent) throws Exception {
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        game = Robolectric.buildActivity(AppActivity.class, intent).setup();
        // The game first reports ready, then asks for the engine, and the helper then waits until
        // the sensor streams.
        assertEquals(0, js("COCOS_GAME_READY", "").getInt("result"));
        assertEquals(0, js("COCOS_START_ENGINE", "").getInt("result"));
        waitFor(sensor::isStreaming);
        return game.get();
    }

    /** From the bee tile: the missing OBB comes from the server first, then the game starts on it. */
    private AppActivity playBeeFromItsTile() throws Exception {
        NewMainActivity main = mainScreen();
        main.findViewById(R.id.bee_sleep).performClick();
        Intent download = nextScreen();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        start(download);
        Intent intent = nextScreen();
        // test_type 2 is also the type its stored results carry, which the database checks below
        // query.
        assertEquals("sleepingbee_jxb", intent.getStringExtra("game_name"));
        assertEquals(2, intent.getIntExtra("test_type", 0));
        // The OBB is a zip; its project.json entry shows the download wrote a whole game package.
        try (ZipFile obb = new ZipFile(intent.getStringExtra("obb_path"))) {
            assertTrue(obb.getEntry("project.json") != null);
        }
        return startGame(intent);
    }

    /** The game's score, then its stop: the engine's result goes to the upload and the report. */
    private Intent scoreAndStop() throws Exception {
        // The first score, with finalResult -1, is interim. The second carries the numbers the
        // report must show: score 82, game_score 1350 and 90 seconds.
        assertEquals(0, js("COCOS_SET_TRAINING_SCORE", "{\"score\":70,\"finalResult\":-1}").getInt("result"));
        assertEquals(0, js("COCOS_SET_TRAINING_SCORE",
                "{\"score\":82,\"finalResult\":8200,\"clockingTime\":90,\"game_score\":1350}").getInt("result"));
        assertEquals(0, js("COCOS_STOP_ENGINE", "{\"flag\":1}").getInt("result"));
        Intent report = nextScreen();
        assertEquals(TrainReportActivity.class.getName(), report.getComponent().getClassName());
        // from 2 tells the report screen it was opened from a game.
        assertEquals(2, report.getIntExtra("from", 0));
        assertEquals(82, report.getIntExtra("score", 0));
        assertEquals(1350, report.getIntExtra("gamescore", 0));
        return report;
    }

    @Test
    public void aGameFromItsTileIsDownloadedPlayedUploadedAndReported() throws Exception {
        AppActivity screen = playBeeFromItsTile();
        // the game unpacks its resources from its OBB
        String resPath = new JSONObject(js("COCOS_GET_RESOURCE_PATH", "").getString("body")).getString("resPath");
        File config = new File(resPath, "dir_sleepbee/config.json");
        // Extracts res/config.json from the OBB to a path under resPath; the game's name inside
        // shows the right resources came out.
        js("COCOS_UNZIP_RESOURCE", "{\"srcPath\":\"res/config.json\",\"destPath\":\"" + config + "\"}");
        assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("睡眠蜂"));

        long uploaded = beeUploads();
        sensor.stream(pulse(90, 66));
        waitFor(() -> evaluated("engineCallback(\"onHeartRateData\""));
        // The index comes back as the heart rate times 100; the window around 66 matches the pulse
        // streamed just before.
        int heartRate = new JSONObject(js("COCOS_GET_INDEX", "{\"indexType\":4}").getString("body")).getInt("index") / 100;
        assertTrue(heartRate > 58 && heartRate < 74);
        Intent report = scoreAndStop();
        // The 90 seconds of clockingTime are shown as one minute thirty seconds.
        assertEquals("1分钟30秒", report.getStringExtra("duration"));
        assertTrue(Math.abs(report.getIntExtra("heart_rate", 0) - heartRate) <= 3);
        // uploaded, so no longer kept for a later upload
        waitFor(() -> beeUploads() == uploaded + 1);
        // Once the upload succeeds, no type 2 row is left in the database.
        waitFor(() -> DatabaseManager.getInstance(app).getTestingResultsByType(2).isEmpty());
        assertTrue(screen.isFinishing());

        TrainReportActivity shown = start(report);
        assertEquals("1350", ((TextView) shown.findViewById(R.id.training_gamescore_txt)).getText().toString());
    }

    @Test
    public void aRefusedUploadKeepsTheResultAndStillShowsTheReport() throws Exception {
        AppActivity screen = playBeeFromItsTile();
        long uploaded = beeUploads();
        sensor.stream(pulse(30, 70));
        // Expiring tokens makes the game's upload fail; the server's message is shown as a toast,
        // the result is kept with isUpload false, and the report still opens.
        server.expireTokens();
        scoreAndStop();
        assertEquals("token无效", ShadowToast.getTextOfLatestToast());
        assertEquals(uploaded, beeUploads());
        List<TestingResult> kept = DatabaseManager.getInstance(app).getTestingResultsByType(2);
        assertEquals(1, kept.size());
        assertFalse(kept.get(0).getIsUpload());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backTwiceLeavesTheGameThroughTheHoldingScreen() throws Exception {
        AppActivity screen = playBeeFromItsTile();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows press_again_to_quit; the second finishes the game, stops
        // the engine and calls GameOverfunction in the JavaScript.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
        idle(100);
        assertFalse(screen.isFinishing());
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        waitFor(screen::isFinishing);
        waitFor(() -> evaluated("GameOverfunction()"));
        assertEquals(Engine.ENGINE_PLAY_STATE_STOPPED, Engine.getInstance().getState());
        Intent holding = nextScreen();
        assertEquals(TestGameActivity.class.getName(), holding.getComponent().getClassName());
        TestGameActivity testGame = start(holding);
        // the game's end closes the holding screen
        game.pause().stop().destroy();
        idle(100);
        assertTrue(testGame.isFinishing());
    }

    @Test
    public void twoMinutesOfBadSignalEndTheGame() throws Exception {
        AppActivity screen = playBeeFromItsTile();
        sensor.stream(pulse(20, 70));
        // Each value is waited for as it appears in the evaluated strings; the 600 flat samples at
        // 2000 are what bring -1001.
        waitFor(() -> evaluated("-1000"));
        int[] flat = new int[600];
        java.util.Arrays.fill(flat, 2000);
        sensor.stream(flat);
        waitFor(() -> evaluated("-1001"));
        // After one minute the game still runs; it ends only after the second minute, with
        // game_timeout_exit_hint and the holding screen.
        idle(60 * 1000);
        assertFalse(screen.isFinishing());
        idle(60 * 1000);
        assertEquals(app.getString(R.string.game_timeout_exit_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(TestGameActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void aMissingGameWaitsForTheNetwork() throws Exception {
        NewMainActivity main = mainScreen();
        // The network goes away after the main screen is up, so the tile still opens
        // DownloadActivity, which then finds no network.
        network(false);
        main.findViewById(R.id.bee_sleep).performClick();
        DownloadActivity download = start(nextScreen());
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        idle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
        File obb = new File(cn.talvizo.psychology.utils.FileUtils.getObbDirPath(app), "game_sleepingbee_jxb.obb");
        // Three seconds with no file and no started game show the download waits instead of
        // failing.
        assertFalse(obb.exists());
        // with the network back, the download goes on and opens the game
        network(true);
        // start_or_pause resumes the download once the network is back; the OBB then exists and
        // the game's Intent follows.
        download.findViewById(R.id.start_or_pause).performClick();
        Intent intent = nextScreen();
        assertTrue(obb.exists());
        startGame(intent);
    }
}
