/*
 * Counts down a fixed duration, calling onTick every interval and onFinish when time is up, with
 * pause and resume. State lives in millisRemaining. A positive value means paused with that much
 * time left, and zero means running or never loaded. start loads the full duration into it. resume
 * turns it into an end time, baseRealtime, and posts the first handler message. Each message
 * recomputes the time left from that end time and schedules the next, so ticks follow the clock
 * instead of adding up delays. cancel removes the handler for good.
 */
package cn.talvizo.psychology.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * A CountDownTimer with pause- and resume-feature.
 * <p/>
 * Schedule a countdown until a time in the future, with
 * regular notifications on intervals along the way.
 * You can pause and resume this Timer at any moment.
 * <p/>
 * Example:
 * <p/>
 * Call {@link #start()} to start the timer.
 * Call {@link #pause()} to pause the timer.
 * Call {@link #resume()} to resume the timer.
 * Call {@link #cancel()} to stop the timer.
 * <p/>
 * You can find the left time with {@link #getMillisLeft()} and
 * the elapsed time with {@link #getMillisElapsed()}.
 * <p/>
 * The calls to {@link #onTick(long)} are synchronized.
 */
public abstract class CountDownTimerWithPause {

    /**
     * Fixed at construction; getMillisElapsed subtracts the time left from it.
     */
    private final long totalMillis;

    /**
     * Millis left when the countdown starts or resumes.
     */
    private long millisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long countDownInterval;

    private long millisRemaining;              // this is used when Timer is paused

    /**
     * Created during construction, so the no-argument Handler binds to the constructing thread's
     * Looper and every tick and finish runs on that thread.
     */
    private Handler handler = createHandler();
    private long baseRealtime; // time in SystemClock.elapsedRealtime when the countdown ends
    private boolean autoStart;                 // resume right away when start() is called

    /**
     * Constructs a Timer object. The
     * {@link #start()} method needs to be called to actually start the timer.
     * The Timer can be paused at any moment you want - {@link #onFinish()} will
     * only be called once the time is finally up.
     *
     * @param millisInFuture    The length of the countdown in millis
     * @param countDownInterval The interval between {@link #onTick(long)} calls in millis
     * @param autoStart         Whether {@link #start()} also resumes the timer
     */
    public CountDownTimerWithPause(long millisInFuture, long countDownInterval, boolean autoStart) {

        this.millisInFuture = millisInFuture;
        this.totalMillis = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.autoStart = autoStart;
    }

    /**
     * empty the message queue
     */
    public final void cancelTicks() {
        if (handler != null) {
            handler.removeMessages(MSG);
        }
    }

    /**
     * start the timer and return it.
     *
     * @return the Timer in started state
     */
    public final synchronized CountDownTimerWithPause start() {
        // A non-positive duration fires onFinish at once and leaves millisRemaining at 0, so the
        // resume below finds nothing to resume and no ticks follow.
        if (millisInFuture <= 0) {
            onFinish();
        } else {
            millisRemaining = millisInFuture;
        }

        // Without autoStart the timer stays paused with the full duration until resume is called.
        if (autoStart) {
            resume();
        }
        return this;
    }

    /**
     * @return true, when the timer is paused
     */
    public boolean isPaused() {
        // Before start, millisRemaining is 0, so a fresh timer reports not paused and isRunning
        // returns true.
        return millisRemaining > 0;
    }

    /**
     * @return true, when the timer was not started or is running
     */
    public boolean isRunning() {
        return !isPaused();
    }

    /**
     * Pause the timer, when it runs
     */
    public void pause() {
        if (isRunning()) {
            // Freezes the time left, so a 60000 ms countdown resumed 15000 ms ago stores 45000. It
            // then drops the pending message, so no tick or finish fires while paused.
            millisRemaining = getMillisLeft();
            cancelTicks();
        }
    }

    public void cancel() {
        if (handler != null) {
            //清除所有消息
            handler.removeCallbacksAndMessages(null);
            //实例置空
            handler = null;
        }
    }
    /**
     * resume the timer, when it is paused and not cancelled
     */
    public void resume() {
        if (isPaused() && handler != null) {
            millisInFuture = millisRemaining;
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // the end time stays valid across both.
            baseRealtime = SystemClock.elapsedRealtime() + millisInFuture;
            handler.sendMessage(handler.obtainMessage(MSG));
            // Clearing millisRemaining switches the timer back to running, which makes
            // getMillisLeft compute from baseRealtime.
            millisRemaining = 0;
        }
    }

    /**
     * @return the millis left
     */
    public long getMillisLeft() {
        if (isPaused()) {
            return millisRemaining;
        } else {
            long millisLeft = baseRealtime - SystemClock.elapsedRealtime();
            if (millisLeft < 0) {
                millisLeft = 0;
            }
            return millisLeft;
        }
    }

    /**
     * returns the millis elapsed
     */
    public long getMillisElapsed() {
        return totalMillis - getMillisLeft();
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */

    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private static final int MSG = 1;


    // handles counting down
    private Handler createHandler() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Locks on the timer so that start, which is also synchronized, cannot interleave
                // with a tick or finish.
                synchronized (CountDownTimerWithPause.this) {
                    final long millisLeft = getMillisLeft();

                    if (millisLeft <= 0) {
                        Log.d("CountDownTimerWithPause", "handleMessage: millisLeft <= 0 : " + millisLeft);
                        cancelTicks();
                        onFinish();
                    } else if (millisLeft < countDownInterval) {
                        // no tick, just delay until done
                        Log.d("CountDownTimerWithPause", "handleMessage: (millisLeft < mCountdownInterval) ");
                        // With less than one interval left, for example 400 ms against a 1000 ms
                        // interval, no tick is sent and the next message arrives at the end to
                        // call onFinish.
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

                        // special case: user's onTick took more than interval to
                        // complete, skip to next interval
                        while (delay < 0) delay += countDownInterval;

                        sendMessageDelayed(obtainMessage(MSG), delay);
                        Log.d("CountDownTimerWithPause", "handleMessage: else millisLeft : " + millisLeft + " ; delay : " + delay);
                    }
                }
            }
        };
    }
}
