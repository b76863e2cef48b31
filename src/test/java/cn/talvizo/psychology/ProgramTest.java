/*
 * Tests that drive the guided programs from the main screen's tiles through the music player to
 * the training report, checked against Engine state, the "setting" preferences and the uploads the
 * server receives. mainScreen logs in and connects a SensorStandIn; install copies program packs
 * from the server into the app's mind folder before a tile is clicked. Screens are chained by
 * intents: a click starts one, next skips past others, and start opens it. The last test covers
 * NoDeviceActivity, which opens its target when the sensor connects or when its countdown ends.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cn.talvizo.psychology.mind.engine.Engine;
import stub.device.SensorStandIn;

/** Job 19: the guided programs, from their tiles to their reports; job 24: waiting for the sensor. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends AppTestBase {

    /**
     * Set by mainScreen or by the waiting test, and used afterwards to stream pulses and check the
     * link.
     */
    private SensorStandIn sensor;

    @Before
    public void medalVoicePlays() {
        // Every media source reports a 2000 ms duration with no preparation delay, so the players
        // can prepare and finish under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Logs in through the login screen; the main screen connects the sensor. */
    private NewMainActivity mainScreen() {
        LoginActivity login = start(new Intent(app, LoginActivity.class));
        agreeOnPage(login, R.id.agreement_view);
        agreeOnPage(login, R.id.privacy_view);
        Intent main = logIn(login, "demo", "demo12345");
        hostUartService();
        sensor = new SensorStandIn(app, "C1:00:5E:00:00:08", "CS20240008", 90);
        NewMainActivity screen = openMainScreen(main).get();
        waitFor(sensor::advertise);
        waitFor(sensor::isConnected);
        return screen;
    }

    /** A pack as an earlier download left it in the app's storage. */
    private static void install(String... packs) throws Exception {
        File mind = new File(TalvizoContext.getInstance().getDataPath(), "mind");
        // mkdirs leaves an existing folder as it is, so repeated installs reuse it.
        mind.mkdirs();
        for (String pack : packs) {
            // Each pack is fetched from the server's update endpoint into a file of the same name;
            // try-with-resources closes both streams even if the copy fails.
            try (InputStream in = new URL("https://api.mindapp.example:8086/api/test/appupdate/" + pack).openStream();
                 OutputStream out = new FileOutputStream(new File(mind, pack))) {
                in.transferTo(out);
            }
        }
    }

    /** The next screen of this kind the app starts, past any other it starts on the way. */
    private Intent next(Class<?> screen) {
        Intent next = nextScreen();
        // Started screens of other classes are passed over, so the first screen of the requested
        // class is returned.
        while (!next.getComponent().getClassName().equals(screen.getName())) {
            next = nextScreen();
        }
        return next;
    }

    private static String text(MusicPlayActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** The environment sound dialog's rows, laid out as its window would. */
    private static RecyclerView environmentDialog(MusicPlayActivity player) {
        player.findViewById(R.id.environment_setting).performClick();
        // Idling lets the dialog fragment commit before it is looked up by its tag.
        idle(100);
        EnvironmentSettingDialogFragment dialog = (EnvironmentSettingDialogFragment)
                player.getSupportFragmentManager().findFragmentByTag("environment_setting");
        RecyclerView modes = dialog.getDialog().findViewById(R.id.mode);
        // The dialog window gets no layout pass here, so the list is measured at 1080 px wide with
        // the height from its layout params; without this it has no child rows for row() to
        // search.
        modes.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(modes.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        modes.layout(0, 0, 1080, modes.getMeasuredHeight());
        return modes;
    }

    private static View row(RecyclerView modes, String name) {
        // Only rows laid out within the measured height are searched; a name not among them ends
        // in an AssertionError.
        for (int i = 0; i < modes.getChildCount(); i++) {
            if (((TextView) modes.getChildAt(i).findViewById(R.id.mode_name)).getText().toString().equals(name)) {
                return modes.getChildAt(i);
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void aProgramPlaysFromItsTileToItsReport() throws Exception {
        NewMainActivity main = mainScreen();
        install("jxb_zn_m.pk");
        main.findViewById(R.id.id_mindfulness3).performClick();
        Intent program = next(MusicPlayActivity.class);
        // "from" 33 identifies the tile, and the report intent must carry the same value back.
        assertEquals(33, program.getIntExtra("from", 0));
        MusicPlayActivity player = start(program);
        assertEquals("三分钟呼吸空间", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("04:00", text(player, R.id.total_time));
        // The player's backdrop must come from the tile's own drawable.
        assertEquals(R.drawable.mindfulness3, shadowOf(player.findViewById(R.id.back_img).getBackground()).getCreatedFromResId());

        // the program's own tracks, though its pack holds all eleven mindfulness programs
        waitFor(sensor::isStreaming);
        waitFor(() -> "三分钟呼吸空间·引导".equals(text(player, R.id.music_name)));
        player.findViewById(R.id.foreword).performClick();
        waitFor(() -> "三分钟呼吸空间·练习".equals(text(player, R.id.music_name)));
        player.findViewById(R.id.foreword).performClick();
        // At the last track, the next button shows a toast naming the list's two tracks instead of
        // moving on.
        assertEquals("已经是最后一首歌了, 列表有 2 首歌", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.back).performClick();
        waitFor(() -> "三分钟呼吸空间·引导".equals(text(player, R.id.music_name)));
        player.findViewById(R.id.play_mode).performClick();
        // The play mode click stores 1 both under "mode_study" and as list 0's mode in the music
        // control.
        assertEquals(1, app.getSharedPreferences("setting", 0).getInt("mode_study", 0));
        assertEquals(1, Engine.getInstance().getMusicControl().getMode(0));

        player.findViewById(R.id.control).performClick();
        // A first click moves the engine to state 3 and a second returns it to 2.
        assertEquals(3, Engine.getInstance().getState());
        player.findViewById(R.id.control).performClick();
        assertEquals(2, Engine.getInstance().getState());

        // A pulse stream at 72 must show a heart rate between 70 and 74, the range the pattern
        // allows.
        sensor.stream(pulse(60, 72));
        waitFor(() -> text(player, R.id.heart_rate_txt).matches("心率：7[0-4]"));
        sensor.stream(pulse(185, 72));
        // The longer stream runs the program to its end, where the report screen is started.
        Intent report = next(TrainReportActivity.class);

        List<JsonObject> uploads = server.uploads();
        // The last upload is this session's; its exData values must equal the report's extras, and
        // the -1 defaults make a missing extra fail.
        JsonObject upload = uploads.get(uploads.size() - 1);
        assertEquals("三分钟呼吸空间", upload.get("project_name").getAsString());
        JsonObject values = JsonParser.parseString(upload.get("data").getAsString()).getAsJsonObject().getAsJsonObject("exData");
        assertEquals(33, report.getIntExtra("from", 0));
        assertEquals(values.get("PSI").getAsInt(), report.getIntExtra("PSI", -1));
        assertEquals(values.get("MSI").getAsInt(), report.getIntExtra("MSI", -1));
        int score = report.getIntExtra("score", -1);
        assertEquals(values.get("end_score").getAsInt(), score);
        TrainReportActivity shown = start(report);
        assertEquals(app.getString(R.string.practice_score) + "：" + score, ((TextView) shown.findViewById(R.id.score_txt)).getText().toString());
        // The report's heart score keeps the same 70 to 74 range as the live reading.
        assertTrue(((TextView) shown.findViewById(R.id.heart_score)).getText().toString().matches("7[0-4]"));
    }

    @Test
    public void theEnvironmentSoundChosenIsKeptAndTheVoiceGuidePlaysFirst() throws Exception {
        NewMainActivity main = mainScreen();
        install("jxb_bj.pk", "jxb_relax_v.pk", "jxb_relax_m.pk");
        main.findViewById(R.id.brain_hypnosis).performClick();
        // The controller is kept so the first player can be destroyed before the restart.
        ActivityController<MusicPlayActivity> first = Robolectric.buildActivity(MusicPlayActivity.class, next(MusicPlayActivity.class)).setup();
        MusicPlayActivity player = first.get();
        waitFor(sensor::isStreaming);
        // the voice guide is off after a first login: the sounds open once it is switched on
        player.findViewById(R.id.environment_setting).performClick();
        // With the voice guide off, the environment button only shows this toast and opens no
        // dialog.
        assertEquals("当前已关闭环境设置功能!", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.environment_switch_layout).performClick();
        row(environmentDialog(player), "篝火").performClick();
        // The chosen sound is saved to the preferences and becomes the first entry of music list
        // 1.
        waitFor(() -> "篝火".equals(app.getSharedPreferences("setting", 0).getString("background_music", "")));
        assertEquals("篝火", Engine.getInstance().getMusicControl().getPlayList(1)[0]);
        first.pause().stop().destroy();

        // a restart: the choice comes back from what was saved, and the voice guide is on again
        TalvizoContext.getInstance().setBackgroundMusic("");
        ((TalvizoApplication) app).restoreSession();
        main.findViewById(R.id.brain_hypnosis).performClick();
        MusicPlayActivity again = start(next(MusicPlayActivity.class));
        waitFor(sensor::isStreaming);
        assertEquals("篝火", Engine.getInstance().getMusicControl().getPlayList(1)[0]);
        RecyclerView modes = environmentDialog(again);
        // The horn mark appears on the chosen row and not on the others.
        assertEquals(View.VISIBLE, row(modes, "篝火").findViewById(R.id.horn).getVisibility());
        assertEquals(View.GONE, row(modes, "夏夜虫鸣").findViewById(R.id.horn).getVisibility());
        // The guide track plays first; after a pulse stream the next guide plays, and the next
        // button moves on into the music.
        waitFor(() -> "放松引导".equals(text(again, R.id.music_name)));
        sensor.stream(pulse(61, 70));
        waitFor(() -> "引导·呼吸放松".equals(text(again, R.id.music_name)));
        again.findViewById(R.id.foreword).performClick();
        waitFor(() -> "α波·晨曦".equals(text(again, R.id.music_name)));
    }

    @Test
    public void waitingForTheSensorOpensTheTargetOnConnectionOrCountdown() {
        hostUartService();
        sensor = new SensorStandIn(app, "C1:00:5E:00:00:09", "CS20240009", 70);
        // Target 0 opens TestingActivity as soon as the advertised sensor connects.
        start(new Intent(app, NoDeviceActivity.class).putExtra("target", 0));
        waitFor(sensor::advertise);
        assertEquals(TestingActivity.class.getName(), nextScreen().getComponent().getClassName());

        // With the sensor disconnected, the second wait can only end by its countdown.
        sensor.disconnect();
        NoDeviceActivity waiting = start(new Intent(app, NoDeviceActivity.class).putExtra("target", 20).putExtra("skip", true));
        assertEquals("6S 跳转", ((TextView) waiting.findViewById(R.id.skip)).getText().toString());
        // The label starts at 6 s, so nothing is started at 6500 ms, while by 7500 ms the
        // countdown has opened the target.
        idle(6500);
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        idle(1000);
        Intent program = nextScreen();
        assertEquals(MusicPlayActivity.class.getName(), program.getComponent().getClassName());
        // The waiting screen's target comes back as the program's "from" value.
        assertEquals(20, program.getIntExtra("from", 0));
        assertTrue(waiting.isFinishing());
    }
}
