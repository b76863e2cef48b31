/*
 * Wraps one MediaPlayer for the bundled raw track, created at construction with looping set, and
 * exposes play, pause and release.
 */
package cn.talvizo.psychology.breath.present;

import android.content.Context;
import android.media.MediaPlayer;

import cn.talvizo.psychology.R;

public class MusicPresenter {
    private MediaPlayer mediaPlayer;

    public MusicPresenter(Context context, boolean looping) {
        if (context == null) {
            throw new RuntimeException("Please use a non-null context.");
        }
        mediaPlayer = MediaPlayer.create(context, R.raw.test_music);
        mediaPlayer.setLooping(looping);
    }

    public void pause() {
        // Pauses only while playing, so calling it on an idle player does nothing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            // Stop comes before release, which frees the player for good.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
}
