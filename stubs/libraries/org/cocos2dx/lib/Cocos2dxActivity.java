// Stand-in for the cocos2d-x Java library (org.cocos2dx.lib), written for this app; holds only what the app calls.
// No JS and no GL scene runs: the game's side is played by whoever drives the app (e.g. a test).
package org.cocos2dx.lib;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The host of a game. onCreate reads the game from the intent (handleIntent, before the
 * subclass's own onCreate body runs), opens the game's OBB for Cocos2dxHelper and shows the
 * game's frame. Work for the game goes through runOnGLThread, in order.
 */
public abstract class Cocos2dxActivity extends AppCompatActivity {
    /**
     * Set once the game is leaving; read by static code of the subclass.
     */
    protected static volatile boolean isFinish = false;
    protected String obbPath;
    protected String gameName;
    protected int testType;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;
    protected FrameLayout mFrameLayout;
    private boolean hasFocus = false;
    private boolean paused = true;

    /**
     * Reads obbPath, gameName and testType from the intent.
     */
    public abstract void handleIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
        Cocos2dxHelper.init(this, obbPath);
        // Unlike cocos2d-x, which here also loads the game's native library and builds a
        // renderer-backed view inside the frame, this stub builds only an empty black frame.
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setBackgroundColor(Color.BLACK);
        setContentView(mFrameLayout);
        // Kept out of the window: with no renderer there is no surface to show or read.
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }

    /**
     * The game runs only while the activity is resumed and its window has the focus.
     */
    public void resumeIfHasFocus() {
        if (hasFocus && !paused)
            mGLSurfaceView.onResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        resumeIfHasFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        mGLSurfaceView.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        resumeIfHasFocus();
    }

    /**
     * Stops the game and drops the work still queued for it.
     */
    protected void exitReleaseResource() {
        mGLSurfaceView.onPause();
        mGLSurfaceView.clearQueue();
    }

    /**
     * Tells the game's JS that the game is over.
     */
    protected void callJS_GameOverfunction() {
        Cocos2dxJavascriptJavaBridge.evalString("GameOverfunction()");
    }
}
