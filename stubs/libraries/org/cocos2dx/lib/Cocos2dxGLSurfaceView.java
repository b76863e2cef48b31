// Stand-in for the cocos2d-x Java library (org.cocos2dx.lib), written for this app; holds only what the app calls.
// No JS and no GL scene runs: the game's side is played by whoever drives the app (e.g. a test).
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * The game's view. The stand-in has no renderer and no GL thread of its own: queued events run
 * in order on the main thread, and onResume/onPause only say whether the game is running.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Handler glHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running = false;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void queueEvent(Runnable runnable) {
        // Posts to the main looper, so events run on the main thread, unlike GLSurfaceView, which
        // runs them on its own GL thread.
        glHandler.post(runnable);
    }

    @Override
    public void onResume() {
        running = true;
    }

    @Override
    public void onPause() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    void clearQueue() {
        glHandler.removeCallbacksAndMessages(null);
    }
}
