/*
 * Runs the video screens under Robolectric against the test server's JSON data. The first test
 * goes from the first list page through the detail screen to the player. It checks the row title,
 * the director line, the URI given to the VideoView, and that playback begins once the prepared
 * callback fires. The second test empties the "trailer" array and removes URL entry "1". It then
 * expects an empty second page and, after a thumbnail tap, a PlayVideoResponse with code 404 on
 * the UI bus and no new screen. Its finally block puts both entries back even when an assertion
 * fails.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.talvizo.psychology.bus.UiBus;
import cn.talvizo.psychology.network.request.PlayVideoResponse;
import roboguice.RoboGuice;

/** Job 16: the server's videos listed, one opened and played. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTestBase {

    /**
     * The index counts the pager's child views: 0 is the list of playable videos and 1 the list
     * filled from "trailer", as the second test's emptied array shows.
     */
    private RecyclerView page(VideoListActivity list, int index) {
        ViewPager pager = list.findViewById(R.id.vedioview_pager);
        // Until the adapter is set, the pager has no page views to search.
        waitFor(() -> pager.getAdapter() != null);
        idle(100);
        return find(pager.getChildAt(index), RecyclerView.class);
    }

    @Test
    public void aVideoFromTheListPlays() {
        VideoListActivity list = start(new Intent(app, VideoListActivity.class));
        RecyclerView playing = page(list, 0);
        assertEquals(1, playing.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = playing.findViewHolderForAdapterPosition(0);
        assertEquals("放松训练入门", ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());

        row.itemView.findViewById(R.id.video_detail).performClick();
        VideoDetailActivity detail = start(nextScreen());
        assertEquals("导演：张老师", ((TextView) detail.findViewById(R.id.director)).getText().toString());
        detail.findViewById(R.id.video_img).performClick();
        Intent play = nextScreen();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayActivity player = start(play);
        VideoView view = player.findViewById(R.id.video_view);
        assertEquals("https://app-server.example:8086/files/video_v1.mp4", shadowOf(view).getVideoURIString());
        // Robolectric's VideoView shadow does not prepare on its own, so the test fires the
        // player's prepared listener by hand. isPlaying is true only if that listener starts the
        // video.
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        assertEquals(true, view.isPlaying());
    }

    @Test
    public void anEmptyListAndAVideoTheServerDoesNotHave() {
        JsonObject videos = server.data().getAsJsonObject("videos");
        JsonElement trailers = videos.get("trailer");
        videos.add("trailer", new JsonArray());
        try {
            VideoListActivity list = start(new Intent(app, VideoListActivity.class));
            assertEquals(0, page(list, 1).getAdapter().getItemCount());
            // This entry is removed after the list has loaded, so the row still shows while the
            // server no longer has its URL.
            server.data().getAsJsonObject("videos").getAsJsonObject("urls").remove("1");
            RecyclerView playing = page(list, 0);
            // A one-slot array lets the anonymous listener hand its result back to the test.
            PlayVideoResponse[] answer = new PlayVideoResponse[1];
            Object listener = new Object() {
                @Subscribe
                public void answered(PlayVideoResponse response) {
                    answer[0] = response;
                }
            };
            RoboGuice.getInjector(app).getInstance(UiBus.class).register(listener);
            playing.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumb_img).performClick();
            waitFor(() -> answer[0] != null);
            // Idling after the answer lets any screen start the app makes be recorded before the
            // null check below.
            idle(100);
            assertEquals(404, answer[0].errorCode);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            videos.add("trailer", trailers);
            server.data().getAsJsonObject("videos").getAsJsonObject("urls")
                    .add("1", com.google.gson.JsonParser.parseString(
                            "{\"url\": \"https://app-server.example:8086/files/video_v1.mp4\", \"lib_id\": 1}"));
        }
    }
}
