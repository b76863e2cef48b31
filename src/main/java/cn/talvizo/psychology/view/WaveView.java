/*
 * Animates expanding, fading rings. startWave stamps the start time and sets waving. onDraw draws
 * the rings for the elapsed time and requests the next frame while waving holds. stopWave or
 * release clear the flag so drawing stops, and once released, startWave is ignored for the view's
 * life.
 */
package cn.talvizo.psychology.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings that spread from the centre and fade while waving, shown next to a track button while the
 * engine switches tracks. stopWave and isWaving may be called from any thread.
 */
public class WaveView extends View {
    // 一圈波纹从中心扩散到边缘的时间
    private static final int WAVE_DURATION = 1500;
    private static final int WAVE_COUNT = 3;

    private final Paint wavePaint;
    /**
     * volatile so a flag changed off the UI thread is seen by the next onDraw.
     */
    private volatile boolean waving = false;
    private volatile boolean released = false;
    private long waveStart;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(3f);
        wavePaint.setColor(Color.WHITE);
    }

    public void startWave() {
        if (released) {
            return;
        }
        waveStart = SystemClock.uptimeMillis();
        waving = true;
        postInvalidate();
    }

    public void stopWave() {
        waving = false;
        postInvalidate();
    }

    public boolean isWaving() {
        return waving;
    }

    /**
     * Stops the rings for good; startWave does nothing afterwards.
     */
    public void release() {
        released = true;
        stopWave();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only waving is cleared here, not released, so the rings can be started again after
        // reattaching.
        waving = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!waving) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float maxRadius = Math.min(centerX, centerY);
        if (maxRadius <= 0) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - waveStart;
        // The rings are spread evenly over one period; each grows from 0 to maxRadius and fades
        // out as it grows.
        for (int i = 0; i < WAVE_COUNT; i++) {
            // Ring i lags by i thirds of a period: at 700 ms elapsed, ring 0 is at t = 700, ring 1
            // at 200, and ring 2, at -300, is not drawn yet.
            long t = elapsed - (long) i * WAVE_DURATION / WAVE_COUNT;
            if (t < 0) {
                continue;
            }
            // At t = 700 the fraction is 0.47, so that ring has radius 0.47 * maxRadius and alpha
            // 136.
            float fraction = (t % WAVE_DURATION) / (float) WAVE_DURATION;
            wavePaint.setAlpha((int) ((1f - fraction) * 255));
            canvas.drawCircle(centerX, centerY, fraction * maxRadius, wavePaint);
        }
        // The animation keeps itself going by asking for another frame on each draw; the early
        // return above ends it once waving is false.
        postInvalidateOnAnimation();
    }
}
