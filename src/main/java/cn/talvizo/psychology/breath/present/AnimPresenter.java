/*
 * Plays a frame animation into one ImageView. A java.util.Timer task steps through an array of
 * drawable ids and posts each id to a main-thread Handler. The handler decodes that drawable
 * through the bitmap presenter and sets it on the view. Calls go configView, then startAnimation,
 * then pause and resume as needed, and finally stop, which cancels the shared timer and drops the
 * bitmap presenter. Frame pace comes from the timer period, plus an extra sleep at the end of each
 * pass over the frames.
 */
package cn.talvizo.psychology.breath.present;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import cn.talvizo.psychology.R;

import java.util.Timer;
import java.util.TimerTask;

public class AnimPresenter {

    // Anim Id set
    public static final int[] FRAME_RES_IDS = new int[]{
            R.drawable.huxi_01, R.drawable.huxi_02, R.drawable.huxi_03, R.drawable.huxi_04, R.drawable.huxi_05,
            R.drawable.huxi_06, R.drawable.huxi_07, R.drawable.huxi_08, R.drawable.huxi_09, R.drawable.huxi_10,
            R.drawable.huxi_11, R.drawable.huxi_12, R.drawable.huxi_13, R.drawable.huxi_14, R.drawable.huxi_15,
            R.drawable.huxi_16, R.drawable.huxi_17, R.drawable.huxi_18, R.drawable.huxi_19, R.drawable.huxi_20,
            R.drawable.huxi_21, R.drawable.huxi_22, R.drawable.huxi_23, R.drawable.huxi_24, R.drawable.huxi_25,
            R.drawable.huxi_26, R.drawable.huxi_27, R.drawable.huxi_28, R.drawable.huxi_29, R.drawable.huxi_30,
            R.drawable.huxi_31, R.drawable.huxi_32, R.drawable.huxi_33, R.drawable.huxi_34, R.drawable.huxi_35,
            R.drawable.huxi_36, R.drawable.huxi_37, R.drawable.huxi_38, R.drawable.huxi_39, R.drawable.huxi_40,
            R.drawable.huxi_41, R.drawable.huxi_42, R.drawable.huxi_43, R.drawable.huxi_44, R.drawable.huxi_45,
            R.drawable.huxi_46, R.drawable.huxi_47, R.drawable.huxi_48, R.drawable.huxi_49, R.drawable.huxi_50};

    /**
     * Six millisecond values from 130 to 330, rising by 40.
     */
    public static final int[] DURATIONS = new int[]{
            130, 170, 210, 250, 290, 330};

    /**
     * One timer, created with the presenter and reused by each startAnimation; its single
     * background thread runs every AnimTask, so frames are produced off the main thread.
     */
    private Timer timer = new Timer();
    private Handler handler;
    private AnimTask animTask;
    private ImageView imageView;

    private BitmapPresenter bitmapPresenter;

    public AnimPresenter(Context context) {
        bitmapPresenter = new BitmapPresenter(context);
        // Bound to the main looper so setImageBitmap runs on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Reads the view's current size when the message is delivered, so configView must
                // have been called before any frame is posted. After stop() frames are dropped.
                if (bitmapPresenter == null) {
                    return;
                }
                Bitmap bitmap = bitmapPresenter.getBitmap(msg.arg1, imageView.getWidth(), imageView
                        .getHeight());
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
    }

    /**
     * onCycleComplete is left empty, so finishing all cycles only resets the counter; the task
     * stays scheduled and playback goes on.
     */
    private AnimTask createAnimTask() {
        return new AnimTask() {

            @Override
            void onCycleComplete() {

            }

            @Override
            void onFrame(int frame) {
                postFrame(frame);
            }
        };
    }

    /**
     * The drawable resource id rides in arg1; Message.obtain takes a message from the shared pool.
     */
    private void postFrame(int frame) {
        Message message = Message.obtain();
        message.arg1 = frame;
        handler.sendMessage(message);
    }

    /**
     * A null view is rejected with false, and any earlier view is kept.
     */
    public boolean configView(ImageView imageView) {
        if (imageView == null) {
            return false;
        }
        this.imageView = imageView;
        return true;
    }

    /**
     * Only raises the flag; the timer keeps firing, but run returns before touching the indices,
     * so resume carries on from the same frame.
     */
    public void pause() {
        if (animTask != null) {
            animTask.pause();
        }
    }

    /**
     * Pauses first so a timer run that fires during teardown does nothing.
     */
    public void stop() {
        pause();
        if (animTask != null) {
            animTask.releaseTimer();
            animTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Frames already queued would reach handleMessage after the bitmap presenter is gone.
        handler.removeCallbacksAndMessages(null);
        if (bitmapPresenter != null) {
            bitmapPresenter.clearCache();
            bitmapPresenter = null;
        }
    }

    public void resume() {
        if (animTask != null) {
            animTask.resume();
        }
    }

    /**
     * TimerTask that holds its own copy of the frame ids plus frame and cycle counters;
     * java.util.Timer allows a task to be scheduled only once, so each startAnimation builds a new
     * one.
     */
    abstract static class AnimTask extends TimerTask {
        private int[] frames;
        private int frameCount;
        private int frameIndex = 0;
        private int cycleCount;
        private int cycleIndex = 0;
        private int periodMs;
        private int delayMs;
        private Timer timer;
        private boolean paused;

        abstract void onFrame(int id);

        abstract void onCycleComplete();

        private boolean isAllCyclesDone() {
            return cycleIndex >= cycleCount;
        }

        private boolean isFrameSetDone() {
            return frameIndex >= frameCount;
        }

        /**
         * Only drops the reference; it neither cancels this task nor the timer.
         */
        void releaseTimer() {
            this.timer = null;
        }

        /**
         * Sleeps on the timer thread, and that thread runs tasks one after another, so the next
         * frame waits too. With period 130 and delay 500, the first frame of the next pass fires
         * right after the 500 ms sleep. An interrupt is printed and ignored.
         */
        void sleepDelay() {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the ids so later changes to the caller's array do not reach the running
         * animation. An empty or null array throws before anything is scheduled. schedule uses
         * fixed delay starting at once and throws IllegalStateException if this task or the timer
         * was already cancelled.
         */
        void load(Timer timer, int[] frames, int cycleCount, int periodMs, int delayMs) {
            if (frames == null || frames.length <= 0) {
                throw new IllegalArgumentException("Do not use null id[] !");
            }

            this.frames = new int[frames.length];
            System.arraycopy(frames, 0, this.frames, 0, frames.length);

            this.frameCount = frames.length;
            this.frameIndex = 0;

            this.cycleCount = cycleCount;
            this.periodMs = periodMs;
            this.delayMs = delayMs;

            this.timer = timer;
            this.paused = false;
            timer.schedule(this, 0, periodMs);
        }

        void pause() {
            paused = true;
        }

        void resume() {
            paused = false;
        }

        /**
         * Example with 50 ids and count 3: ids 0 to 49 are shown, the task sleeps and cycleIndex
         * becomes 1. After the third pass it reaches 3, resets to 0 and onCycleComplete runs, then
         * frames continue from the start. A count of 0 or less completes a cycle after every pass.
         */
        @Override
        public void run() {
            if (this.frames == null) {
                throw new RuntimeException("Please use load First.");
            }
            if (paused) return;

            // Do a frame
            onFrame(frames[frameIndex]);
            frameIndex++;

            // If Frame is done.
            if (isFrameSetDone()) {
                frameIndex = 0;
                sleepDelay();
                cycleIndex++;

                // If all cycle is done;
                if (isAllCyclesDone()) {
                    cycleIndex = 0;
                    onCycleComplete();
                }
            }
        }
    }

    /**
     * The old task is cancelled before the new one is scheduled on the same timer;
     * TimerTask.cancel stops future runs, but a run already in progress still finishes.
     */
    public void startAnimation(int[] id, int count, int periodMs, int delay) {
        if (id == null || id.length == 0) {
            throw new IllegalArgumentException("Please use non-null id[] !!");
        }

        if (imageView == null) {
            throw new IllegalStateException("Please call configView first !!");
        }

        if (animTask != null) {
            animTask.cancel();
            animTask.releaseTimer();
        }

        animTask = createAnimTask();
        animTask.load(timer, id, count, periodMs, delay);
    }


    /**
     * Posts a single frame outside the timer through the same handler path, so it also relies on
     * configView and a live bitmap presenter.
     */
    public void showFrame(int frame) {
        Message message = Message.obtain();
        message.arg1 = frame;
        handler.sendMessage(message);
    }
}
