/*
 * Plays one video from a URL with VideoView and the system MediaController, and remembers the play
 * position across pauses. Playback starts in onPrepared at the saved position, and onResume
 * restarts from it after the screen comes back. Completion or any error finishes the screen.
 */
package cn.talvizo.psychology;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import cn.talvizo.psychology.base.BaseActivity;

import roboguice.inject.InjectView;

/**
 * Plays the video address that the server returned for a list or detail entry (extras "url" and
 * "lib_id"), with the system media controls. The screen closes when the video ends.
 */
public class VideoPlayActivity extends BaseActivity {

    @InjectView(R.id.video_view)
    VideoView videoView;

    String videoUrl;
    /**
     * Only written to the log here.
     */
    int libId;
    // Position to go back to after the screen was paused
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        videoUrl = getIntent().getStringExtra("url");
        libId = getIntent().getIntExtra("lib_id", 0);
        Log.i("VideoPlayActivity", "play url: " + videoUrl + " ; lib_id: " + libId);

        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // position is 0 on first start, so playback begins at the start.
                videoView.seekTo(position);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(), "视频无法播放", Toast.LENGTH_SHORT).show();
                finish();
                // Returning true marks the error as handled, so the completion listener does not
                // also run.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read before pausing so the later seek goes back to the same point.
        position = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position of 0 means nothing was played yet, and onPrepared then starts playback.
        if (position > 0) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player before the activity is destroyed.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
