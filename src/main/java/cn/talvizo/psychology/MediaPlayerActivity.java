/*
 * Plays the video named by the intent's "url" extra in landscape on a SurfaceView, with a SeekBar
 * that both shows progress and seeks. The inner Player owns the MediaPlayer. surfaceCreated wires
 * the player, loadUrl (posted from onStart) prepares the source, and onPrepared starts playback. A
 * one-second Timer hands ticks to a Handler that moves the bar. onStop pauses, and onDestroy drops
 * pending posts and releases the player.
 */
package cn.talvizo.psychology;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerActivity extends AppCompatActivity {

  private SurfaceView surfaceView;
  private SeekBar seekBar;
  private Player player;
  String videoUrl;
  private Handler handler = new Handler();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_media_player);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    videoUrl = getIntent().getStringExtra("url");

    surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView1);
    seekBar = (SeekBar) findViewById(R.id.skbProgress);
    seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());

    player = new Player(surfaceView, seekBar);

  }

  @Override protected void onDestroy() {
    super.onDestroy();
    handler.removeCallbacksAndMessages(null);
    if (player != null) {
      player.release();
    }
    player = null;
  }

  @Override protected void onStart() {
    super.onStart();
    // Loading is posted 200 ms after start. onDestroy removes this callback, and the null check
    // skips it once the player has been released. A video already started (onPrepared took its
    // size) goes on from where onStop paused it.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (player != null && player.videoWidth != 0) {
          player.mediaPlayer.start();
        } else if (player != null) {
          player.loadUrl(videoUrl);
        }
      }
    }, 200);
  }

  @Override protected void onStop() {
    super.onStop();
    // mediaPlayer is created lazily in surfaceCreated or loadUrl, so it can still be null when the
    // activity stops early.
    if (player != null && player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
      player.mediaPlayer.pause();
    }
  }

  /**
   * Turns bar progress into milliseconds while the thumb moves, and seeks only when the touch
   * ends. With a 120000 ms video and max 100, progress 25 gives 120000 * 25 / 100 = 30000 ms.
   * Multiplying before dividing keeps integer precision.
   */
  class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

    int seekPosition;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      seekPosition = player.mediaPlayer.getDuration() * progress / seekBar.getMax();
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * seekPosition also follows the programmatic setProgress calls from the tick handler, but only
     * a finished touch seeks.
     */
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
      player.mediaPlayer.seekTo(seekPosition);
    }
  }

  /**
   * All player state lives here, and the activity reaches into its fields directly.
   */
  public class Player implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
      MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

    /**
     * Stays 0 until onPrepared reads a size. onStart uses a nonzero width to resume instead of
     * reloading.
     */
    private int videoWidth;

    private int videoHeight;
    public MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;

    /**
     * A Timer cancelled by release cannot be scheduled again, so a released Player is not reused.
     */
    private Timer timer = new Timer();

    private SeekBar seekBar;

    public Player(SurfaceView surfaceView, SeekBar seekBar) {
      this.seekBar = seekBar;
      surfaceHolder = surfaceView.getHolder();
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

      timer.schedule(progressTask, 0, 1000);
    }

    public void loadUrl(String url) {
      try {
        if (mediaPlayer == null) {
          mediaPlayer = new MediaPlayer();
        }
        // reset returns a reused player to idle so setDataSource can be called again.
        // prepareAsync() returns at once and onPrepared follows. Failures are only logged.
        mediaPlayer.reset();
        Log.i("mediaPlayer", " mediaPlayer.setDataSource >>" + url);
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    TimerTask progressTask = new TimerTask() {
      @Override public void run() {
        // Runs on the Timer's own thread, so it only posts a message. Ticks are skipped while the
        // bar is pressed so a drag is not overwritten.
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying() && seekBar.isPressed() == false) {
          progressHandler.sendEmptyMessage(0);
        }
      }
    };

    Handler progressHandler = new Handler() {
      @Override public void handleMessage(Message msg) {
        // A tick queued before release() finds no player.
        if (mediaPlayer == null) return;
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();

        // Non-positive durations are skipped, which avoids a divide by zero. With max 100,
        // position 45000 of 180000 ms gives 100 * 45000 / 180000 = 25.
        if (duration > 0) {
          seekBar.setProgress(seekBar.getMax() * position / duration);
        }
      }
    };

    public void release() {
      // Cancelling the timer first stops new ticks. Nulling the field below makes later checks
      // skip the player.
      timer.cancel();
      if (mediaPlayer != null) {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }

    @Override public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
      // The buffered percentage is used as-is, so it matches the bar when its max is 100.
      // currentProgress only feeds the log line.
      seekBar.setSecondaryProgress(bufferingProgress);
      int currentProgress =
          seekBar.getMax() * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
      Log.e(currentProgress + "% play", bufferingProgress + "% buffer");
    }

    @Override public void onCompletion(MediaPlayer mp) {
    }

    @Override public void onPrepared(MediaPlayer mp) {
      videoWidth = mediaPlayer.getVideoWidth();
      videoHeight = mediaPlayer.getVideoHeight();
      // With no video size the player is not started and videoWidth stays 0, so the next onStart
      // loads the URL again.
      if (videoHeight != 0 && videoWidth != 0) {
        mp.start();
      }
      Log.e("mediaPlayer", "onPrepared");
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Log.e("mediaPlayer", "surface changed");
    }

    /**
     * Display, stream type and listeners are attached only here. A player already made by loadUrl
     * gets them once the surface exists.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
      try {
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
      } catch (Exception e) {
        Log.e("mediaPlayer", "error", e);
      }
      Log.e("mediaPlayer", "surface created");
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
      Log.e("mediaPlayer", "surface destroyed");
    }
  }
}
