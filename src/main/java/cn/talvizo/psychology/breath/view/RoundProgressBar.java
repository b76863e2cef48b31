/*
 * Draws a ring whose arc fills clockwise from the top over a set duration, waits, then empties
 * back, and repeats for a set number of rounds. onDraw does the timing: it derives progress from
 * the time elapsed since startTime and, at either end of a pass, posts a turn message instead of
 * the next frame message. The main-looper handler turns those messages into direction changes,
 * listener callbacks and a round count, and each message ends in invalidate() so drawing goes on.
 * After maxTicks rounds the view pauses itself; pause() and resume() carry the current progress
 * across through pendingProgress.
 */
package cn.talvizo.psychology.breath.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import cn.talvizo.psychology.R;

public class RoundProgressBar extends View {

    private int circleColor;
    private int arcColor;
    private float strokeWidth;

    private Paint circlePaint;
    private Paint arcPaint;

    private RectF arcRect;

    private Handler handler;

    /**
     * Percent of the ring filled, 0 to 100; onDraw turns it into the arc's sweep.
     */
    private float currentProgress;
    private static int minProgress = 0;
    private static int maxProgress = 100;

    /**
     * Milliseconds for one fill or one emptying pass.
     */
    private int duration;
    /**
     * Rounds of fill-and-empty before the view pauses itself, compared with tickCount.
     */
    private int maxTicks;
    /**
     * Wait in milliseconds at the full end and at the empty end before the direction turns.
     */
    private int tickDelay;
    private int frameDelay;
    private int tickCount;
    /**
     * Zero until the first draw, which derives both from the view's width.
     */
    private int center = 0;
    private int radius = 0;

    /**
     * Starts true, so before start() the view draws an empty ring and posts nothing.
     */
    private boolean paused = true;
    /**
     * True while the ring empties from full back to zero.
     */
    private boolean reverse;

    private OnProgressListener listener;

    /**
     * When the current pass began; progress is the elapsed time over duration.
     */
    private long startTime = 0;

    /**
     * -1 means nothing to restore; otherwise the progress saved by pause() for the next running
     * draw.
     */
    private float pendingProgress = -1;

    /**
     * Handler-driven calls come on the main thread; one round gives onFinished at full, onStarted
     * when emptying begins, onReverseFinished at empty, then onTick or, on the last round,
     * onCycleCompleted.
     */
    public interface OnProgressListener {
        void onStarted();
        void onTick();
        void onReverseFinished();
        void onCycleCompleted();
        void onFinished();
    }

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        // The app's colour and dimension resources are the fallbacks.
        circleColor = ta.getColor(R.styleable.RoundProgressBar_rpb_circleColor, getResources().getColor(R.color.color_307ce2));
        arcColor = ta.getColor(R.styleable.RoundProgressBar_rpb_arcColor, getResources().getColor(R.color.color_b9e2ff));
        strokeWidth = ta.getDimension(R.styleable.RoundProgressBar_rpb_strokeWidth, getResources().getDimensionPixelSize(R.dimen.dimen_10));
        ta.recycle();

        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setColor(arcColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setAntiAlias(true);

        arcRect = new RectF();

        // Bound to the main looper, so message handling and invalidate() run on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Arrives tickDelay after the ring emptied, and counts one round.
                    case 1:
                        tickCount++;
                        // With maxTicks 3 the third arrival completes the cycle; paused makes the
                        // next draw post nothing, leaving an empty ring.
                        if (isCycleComplete()) {
                            paused = true;
                            tickCount = 0;
                            if (listener != null) {
                                listener.onCycleCompleted();
                            }
                        } else if (listener != null) {
                            listener.onTick();
                        }
                        reverse = false;
                        startTime = System.currentTimeMillis();
                        break;
                    // Arrives tickDelay after the ring filled; emptying starts, timed from now.
                    case 2:
                        if (listener != null) {
                            listener.onStarted();
                        }
                        startTime = System.currentTimeMillis();
                        reverse = true;
                        break;
                }
                // Message 0, the plain frame, has no case and only reaches this redraw, whose
                // onDraw posts the next message.
                invalidate();
            }
        };
    }

    /**
     * Posts the next step unless paused. Any other what value posts nothing. Throws when running
     * after stop() has dropped the handler.
     */
    private void scheduleMessage(int what) {
        if (handler == null && !paused) {
            throw new IllegalStateException("View has been stopped !!");
        }
        // Paused maps to -1, which matches no case, so a paused draw ends the message chain.
        switch (paused ? -1 : what) {
            case 0:
                handler.sendEmptyMessageDelayed(0, frameDelay);
                break;
            case 1:
                handler.sendEmptyMessageDelayed(1, tickDelay);
                break;
            case 2:
                handler.sendEmptyMessageDelayed(2, tickDelay);
                break;
        }
    }

    /**
     * 进度
     */
    int calculateProgress(long startTime, int duration) {
        // A zero duration yields 0 rather than dividing by zero.
        if (duration == 0) {
            return 0;
        }
        // Elapsed share of duration, truncated: 1500 ms of 6000 gives 25; a start time still ahead
        // gives a negative value and so 0.
        int progress = (int) ((System.currentTimeMillis() - startTime) * 1.f / duration * 100);
        if (progress > 100) {
            return 100;
        } else if (progress >= 1) {
            return progress;
        }
        return 0;
    }

    /**
     * 设置动画时长
     * @param duration 动画总时长
     */
    public void setupDuration(int duration, float ratio) {
        // With minProgress 0 the divisor is 100, so this is the time per percent: 4000 ms gives
        // 40, rounded down to a multiple of 16 as 32; 1000 ms gives 10, raised to 16.
        int frameDelay = (int) (duration / (maxProgress - minProgress / ratio));
        if (frameDelay < 16) {
            this.frameDelay = 16;
        } else {
            this.frameDelay = frameDelay / 16 * 16;
        }
        this.duration = duration;
        // Fires onTick once per setup, on the caller's thread, before any frame.
        if (listener != null) {
            listener.onTick();
        }
        startTime = System.currentTimeMillis();
    }

    /**
     * 设置最大步数
     */
    public void setMaxTicks(int maxTicks) {
        this.maxTicks = maxTicks;
    }

    /**
     * 设置步数时延
     */
    public void setTickDelay(int tickDelay) {
        this.tickDelay = tickDelay;
    }

    boolean isCycleComplete() {
        // Only counts while running; turns true after the round that brings tickCount to maxTicks.
        return !paused && tickCount >= maxTicks;
    }

    public void pause() {
        paused = true;
        pendingProgress = currentProgress;
        if (null != handler) {
            // Drops frame and turn messages alike; if paused during an end wait, the turn is
            // detected again on the second frame after resume.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void resume() {
        paused = false;
        if (null != handler) {
            // Restarts the chain with one frame message, whose draw applies pendingProgress.
            handler.sendEmptyMessageDelayed(0, frameDelay);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on the first draw or when the width changes; height is not read, so the ring
        // sits in the top-left width-by-width square.
        if (center == 0 || radius == 0 || center != getWidth() / 2) {
            center = getWidth() / 2;
            // Inset by half the stroke so the stroke stays inside: width 200 and stroke 10 give
            // center 100, radius 95.
            radius = (int) (center - strokeWidth / 2);
            arcRect.set(center - radius, center - radius, center + radius, center + radius);
        }
        // 0 asks for another frame; 2 and 1 ask for the turn after full and after empty.
        int what = 0;
        if (!paused) {
            if (pendingProgress != -1) {
                currentProgress = pendingProgress;
                if (reverse) {
                    // startTime moves back by the share already done: progress 40 with duration
                    // 5000 gives now minus 3000 while emptying, now minus 2000 while filling.
                    startTime = System.currentTimeMillis() - (int) ((maxProgress - currentProgress) / 100.f * duration);
                } else {
                    startTime = System.currentTimeMillis() - (int) (currentProgress / 100.f * duration);
                }
                pendingProgress = -1;
            } else if (!reverse) {
                currentProgress = calculateProgress(startTime, duration);
                // At full no frame is posted, only message 2 after tickDelay, so the ring holds
                // still during that wait.
                if (currentProgress >= maxProgress) {
                    what = 2;
                    if (listener != null) {
                        listener.onFinished();
                    }
                    currentProgress = maxProgress;
                }
            } else {
                currentProgress = maxProgress - calculateProgress(startTime, duration);
                if (currentProgress <= minProgress) {
                    what = 1;
                    if (listener != null) {
                        listener.onReverseFinished();
                    }
                    currentProgress = minProgress;
                }
            }
        }

        canvas.drawCircle(center, center, radius, circlePaint);
        // Starting at -90 degrees puts the arc's start at the top: progress 25 sweeps 90 degrees
        // clockwise.
        canvas.drawArc(arcRect, -90, currentProgress * 360 / 100, false, arcPaint);

        scheduleMessage(what);
    }

    public void start(int duration, float ratio, int tickDelay, int maxTicks) {
        tickCount = 0;
        // A fresh start fills from zero, whatever an earlier pause or emptying left.
        reverse = false;
        pendingProgress = -1;
        paused = false;

        setTickDelay(tickDelay);
        setMaxTicks(maxTicks);
        setupDuration(duration, ratio);
        // invalidate() is only allowed on the UI thread; postInvalidate() serves callers on other
        // threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();    //刷新路径
        } else {
            postInvalidate();
        }
    }


    /**
     * Final: with the handler gone the view can't restart, and a draw after a later start() throws
     * from scheduleMessage.
     */
    public void stop() {
        paused = true;
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.listener = listener;
    }
}
