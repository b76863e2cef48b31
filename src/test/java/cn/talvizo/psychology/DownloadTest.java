/*
 * Tests DownloadActivity against the shared server. Program packs go into the mind folder under
 * the data path, a partial .tmp file is resumed by a range request, and mobile data and
 * mindfulness packs wait for a confirmation. A pack the server lacks is retried five times and
 * then abandoned. Game .obb files go to the OBB directory, also when served without a length, and
 * none is fetched when the user leaves early. The helpers switch the network, read expected bytes,
 * pump the looper until a condition holds, and read server log lines written since a mark.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.talvizo.psychology.utils.FileUtils;
import cn.talvizo.psychology.utils.download.ResourceUtils;

/** Job 20: downloading the packs and game files a program or a game lacks, with resume and retry. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {

    /** Robolectric's device is on mobile data; this puts it on Wi-Fi. */
    private void wifi() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected network of TYPE_WIFI, which the download screen takes as consent
        // to download without asking.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static File mindDir() {
        File mind = new File(TalvizoContext.getInstance().getDataPath(), "mind");
        // Created here so tests can place packs before the app ever makes the folder.
        mind.mkdirs();
        return mind;
    }

    /** A pack as the server stand-in serves it. */
    private static byte[] pack(String name) throws Exception {
        // Reads the bytes the app should end up with, so files on disk can be compared with them.
        try (InputStream in = new URL("https://api.mindapp.example:8086/api/test/appupdate/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    private Intent download(int from, String... files) {
        // The list is put as an ArrayList so it travels as a Serializable extra; from names the
        // program the download returns to.
        return new Intent(app, DownloadActivity.class)
                .putExtra("download_list", new ArrayList<>(Arrays.asList(files))).putExtra("from", from);
    }

    /** Runs the main looper until the condition holds; downloads poll their progress once a second. */
    private static void within(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Fails once the wall-clock limit passes; each round runs 50 ms of looper time and sleeps
        // 20 ms for the download threads.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent next(int seconds) {
        Intent[] next = new Intent[1];
        within(seconds, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private List<String> logSince(int from) {
        List<String> log = server.log();
        // A view of only the log lines added since the mark from, e.g. after a size of 12 it
        // starts at the thirteenth line.
        return log.subList(from, log.size());
    }

    private static AlertDialog confirmation(String message) {
        // The dialog is shown through the looper, so it is run briefly first; the test asserts
        // that the message text matches.
        idle(100);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(message, ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        return ask;
    }

    @Test
    public void aProgramsMissingPacksDownloadResumingAPartialOneThenItOpens() throws Exception {
        wifi();
        File mind = mindDir();
        // jxb_bj.pk is already complete, so it must not be requested again.
        Files.write(new File(mind, "jxb_bj.pk").toPath(), pack("jxb_bj.pk"));
        byte[] music = pack("jxb_relax_m.pk");
        // Only the first 40 bytes of the music pack sit in its .tmp file, so the download has to
        // resume from byte 40.
        Files.write(new File(mind, "jxb_relax_m.pk.tmp").toPath(), Arrays.copyOf(music, 40));
        int log = server.log().size();

        start(new Intent(app, MusicPlayActivity.class).putExtra("from", 20).putExtra("reload", false));
        Intent download = nextScreen();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // Only the two packs still missing are listed, voice first, and jxb_bj.pk is left out.
        assertEquals(Arrays.asList("jxb_relax_v.pk", "jxb_relax_m.pk"), download.getSerializableExtra("download_list"));
        start(download);
        Intent program = next(60);
        assertEquals(MusicPlayActivity.class.getName(), program.getComponent().getClassName());
        assertEquals(20, program.getIntExtra("from", 0));
        // The program is reopened with its own from code and reload set, so it loads the new
        // packs.
        assertTrue(program.getBooleanExtra("reload", false));

        assertArrayEquals(pack("jxb_relax_v.pk"), Files.readAllBytes(new File(mind, "jxb_relax_v.pk").toPath()));
        assertArrayEquals(music, Files.readAllBytes(new File(mind, "jxb_relax_m.pk").toPath()));
        assertFalse(new File(mind, "jxb_relax_m.pk.tmp").exists());
        // The server log shows a range request from byte 40 to the pack's length, so the partial
        // file was resumed, not restarted.
        assertTrue(logSince(log).contains("file jxb_relax_m.pk bytes=40-" + music.length));
        assertFalse(logSince(log).stream().anyMatch(line -> line.startsWith("file jxb_bj.pk")));
        // mind.pk is also in the folder once the program has reopened.
        assertTrue(new File(mind, "mind.pk").exists());
    }

    @Test
    public void mobileDataWaitsForConsentAndMindfulnessPacksAlwaysAsk() throws Exception {
        // Without wifi() the device is on mobile data, so the screen must ask first.
        int log = server.log().size();
        DownloadActivity screen = start(download(20, "jxb_relax_v.pk"));
        AlertDialog ask = confirmation(app.getString(R.string.data_download));
        // 1.5 s with no file request in the log shows nothing is fetched before the user agrees.
        Thread.sleep(1500);
        assertFalse(logSince(log).stream().anyMatch(line -> line.startsWith("file ")));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(20, next(60).getIntExtra("from", 0));
        // Having handed over to the program, the download screen finishes.
        assertTrue(screen.isFinishing());

        // on Wi-Fi too: the pack of all eleven mindfulness programs comes from the CDN, over https
        wifi();
        start(download(31, "jxb_zn_m.pk"));
        confirmation("点击下载,  包含所有正念冥想内容.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent program = next(60);
        assertEquals(MusicPlayActivity.class.getName(), program.getComponent().getClassName());
        assertEquals(31, program.getIntExtra("from", 0));
        assertArrayEquals(pack("jxb_zn_m.pk"), Files.readAllBytes(new File(mindDir(), "jxb_zn_m.pk").toPath()));
    }

    @Test
    public void aPackTheServerLacksStallsAndItsRetriesRunOut() throws Exception {
        wifi();
        DownloadActivity screen = start(download(22, "jxb_bodyscan4_m.pk"));
        TextView hint = screen.findViewById(R.id.tv_download_reconnect_hint);
        // Each failed attempt shows reconnect_hint_1, the attempt number and reconnect_hint_2;
        // each of attempts 1 to 5 must appear within 40 s.
        for (int retry = 1; retry <= 5; retry++) {
            String text = app.getString(R.string.reconnect_hint_1) + retry + app.getString(R.string.reconnect_hint_2);
            within(40, () -> text.equals(hint.getText().toString()));
        }
        within(40, () -> app.getString(R.string.connect_fail).equals(hint.getText().toString()));
        // After the retries run out, the start/pause button is left inactive, no screen is started
        // and no file is kept.
        assertFalse(screen.findViewById(R.id.start_or_pause).isActivated());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(mindDir(), "jxb_bodyscan4_m.pk").exists());
        Thread.sleep(2000); // the download thread sees the cancel within its next second
        int asked = server.log().size();
        Thread.sleep(2000);
        // The log size is compared across a further 2 s; any new request would mean the download
        // thread is still running.
        assertEquals("the download has stopped", asked, server.log().size());
    }

    @Test
    public void aGameUpdateDownloadsItsFileAndIsNotTakenForTheApp() throws Exception {
        wifi();
        // With external storage mounted, the OBB directory can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadActivity screen = start(download(71, "game_gomoku_jxb.obb"));
        TextView title = screen.findViewById(R.id.tv_download_title);
        within(60, () -> app.getString(R.string.download_title_successful).equals(title.getText().toString()));
        // Unlike packs, a game download stays on its screen and offers an open button instead of
        // starting a program.
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_download_open).getVisibility());
        assertTrue(new File(FileUtils.getObbDirPath(app), "game_gomoku_jxb.obb").length() > 0);
        assertEquals(1, app.getSharedPreferences("setting", 0).getInt("gomoku_jxb", 0));
        // The download records the gomoku_jxb setting as 1 and adds id 5 to ResourceUtils' active
        // ids.
        assertTrue(ResourceUtils.getActiveIds().contains(5));
    }

    @Test
    public void aGameFileTheServerDoesNotKnowIsAskedAgainThenTheButtonIsReset() {
        wifi();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JsonObject versions = server.data().getAsJsonObject("versions");
        JsonElement shooting;
        // The server's data is changed under its lock, so no answer is built from a half-changed
        // object.
        synchronized (server) {
            shooting = versions.remove("shooting_jxb");
        }
        try {
            DownloadActivity screen = start(download(71, "game_shooting_jxb.obb"));
            TextView hint = screen.findViewById(R.id.tv_download_reconnect_hint);
            // With no version entry for the game, the screen ends on the download_timeout hint and
            // an inactive button.
            within(30, () -> app.getString(R.string.download_timeout).equals(hint.getText().toString()));
            assertFalse(screen.findViewById(R.id.start_or_pause).isActivated());
        } finally {
            // The server is shared by all tests, so the entry is put back even if an assertion
            // fails.
            synchronized (server) {
                versions.add("shooting_jxb", shooting);
            }
        }
    }

    @Test
    public void aGameFileServedWithoutItsLengthDownloadsToItsEnd() throws Exception {
        wifi();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] content = pack("jxb_relax_m.pk");
        // Port 0 takes any free local port; this server answers every path with the same bytes.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        chunked.createContext("/", ex -> {
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
            ex.sendResponseHeaders(200, 0); // no Content-Length: the body comes in chunks
            try (OutputStream out = ex.getResponseBody()) {
                out.write(content);
            }
        });
        chunked.start();
        JsonObject gomoku = server.data().getAsJsonObject("versions").getAsJsonObject("gomoku_jxb");
        JsonElement url = gomoku.get("url");
        synchronized (server) {
            // Only gomoku's url is redirected, to the local port; finally restores the old value
            // and stops the server at once.
            gomoku.addProperty("url", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/game_gomoku_jxb.obb");
        }
        try {
            DownloadActivity screen = start(download(71, "game_gomoku_jxb.obb"));
            TextView title = screen.findViewById(R.id.tv_download_title);
            within(40, () -> app.getString(R.string.download_title_successful).equals(title.getText().toString()));
            assertArrayEquals(content, Files.readAllBytes(new File(FileUtils.getObbDirPath(app), "game_gomoku_jxb.obb").toPath()));
        } finally {
            synchronized (server) {
                gomoku.add("url", url);
            }
            chunked.stop(0);
        }
    }

    @Test
    public void leavingBeforeTheFileInfoArrivesStartsNoDownload() throws Exception {
        wifi();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int log = server.log().size();
        // Holding the server's lock keeps it from answering until the screen has been left and
        // destroyed.
        synchronized (server) { // the server answers once the user has left the screen
            ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class, download(71, "game_gomoku_jxb.obb")).setup();
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
        }
        // Real time for the held answer to arrive, then looper time for its callbacks, then more
        // real time for any download thread to start.
        Thread.sleep(1000);
        idle(100);
        Thread.sleep(2000);
        assertFalse(logSince(log).stream().anyMatch(line -> line.startsWith("file game_gomoku_jxb.obb")));
        // Neither a file request nor a partial .tmp file may appear once the screen is gone.
        assertFalse(new File(FileUtils.getObbDirPath(app), "game_gomoku_jxb.obb.tmp").exists());
    }
}
