/*
 * Draws concentric rings that fade outward from a centre point, moved by a radius that a
 * background thread advances. Gaining window focus runs initLayout, which measures the view, sets
 * up paints, centre and maxRadius, and starts the thread paused. startExpanding or startShrinking
 * then set it moving, and losing focus or detaching ends it. Every 40 ms the thread changes
 * currentRadius and posts an invalidate, and onDraw turns that radius into rings spaced
 * waveInterval apart.
 */
package cn.talvizo.psychology.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 科学不严谨，但能接受的波纹扩散效果
 */
public class PlayWaterView extends View implements Runnable {
    private Paint wavePaint;
    private Paint shadowPaint;
    // 每次动画过程中，波纹扩散最大半径
    private float maxRadius = -1;
    private float viewWidth;
    private float viewHeight;
    // 圆心X轴坐标，默认为控件宽度一半
    private float centerX;
    // 圆心Y轴坐标，默认为控件高度一半
    private float centerY;

    // 轮询标志，true就一直绘制，false不绘制，结束线程
    private volatile boolean running = false;
    private float currentRadius;
    // 波纹颜色
    private int waveColor = Color.WHITE;
    // 波纹间距
    private int waveInterval = 60;
    // 波纹中心点是否处于控件中心，如果为false，则需要配置centerY
    private boolean centerAlign = true;
    // 针对centerAlign为false的情况，控制centerY
    private float bottomOffset = 0F;
    // 控制是否显示阴影
    private boolean showShadow = true;
    // 扩散，true；收缩，false。默认扩散
    private boolean expanding = true;
    // 开始和暂停
    private boolean paused = false;

    public PlayWaterView(Context context) {
        this(context, null);
    }

    public PlayWaterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayWaterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initLayout() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        wavePaint.setAntiAlias(true);
        wavePaint.setStrokeWidth(4f);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setColor(waveColor);
        if (showShadow) {
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeWidth(waveInterval);
            shadowPaint.setColor(waveColor);
        }
        centerX = viewWidth / 2;
        if (centerAlign) {
            centerY = viewHeight / 2;

        } else {
            centerY = viewHeight - bottomOffset;
        }
        // The largest ring fits inside the view at half the shorter side, for example 75 for a 300
        // by 150 view; this replaces any value from setMaxRadius.
        if (viewWidth >= viewHeight) {
            maxRadius = viewHeight / 2;
        } else {
            maxRadius = viewWidth / 2;
        }

        // For example, maxRadius 150 with interval 60 starts at 30, putting rings at 30, 90 and
        // 150.
        currentRadius = maxRadius % waveInterval;
        startThread();
    }

    private void initPaints() {
        wavePaint = new Paint();
        shadowPaint = new Paint();
    }

    private void startThread() {
        // Only one worker thread starts; calling this again while it runs just pauses it again.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
        // 默认暂停，等待 startExpanding startShrinking 开始
        paused = true;
    }

    // 暂停
    public void pause() {
        if (!paused) {
            paused = true;
        }
    }

    // 仅收缩，不扩散
    public void startShrinking() {
        this.expanding = false;
        if (paused) {
            paused = false;
        }
    }

    // 仅扩散，不收缩
    public void startExpanding() {
        this.expanding = true;
        if (paused) {
            paused = false;
        }
    }

    public void stop() {
        this.running = false;
    }


    /**
     * The colour reaches the paints only in initLayout, so a change shows from the next focus
     * gain; setCenterAlign likewise takes effect there.
     */
    public void setWaveColor(int mWaveColor) {
        this.waveColor = mWaveColor;
    }

    public void setWaveInterval(int mWaveInterval) {
        this.waveInterval = mWaveInterval;
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    public void setCenterAlign(boolean centerAlign) {
        this.centerAlign = centerAlign;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxRadius <= 0) {
            // 控件未初始化OK，不绘制
            return;
        }
        // Rings are drawn from the smallest radius outward, each fading linearly to zero alpha at
        // maxRadius. With maxRadius 150, interval 60 and currentRadius 70, rings at 10, 70 and 130
        // get alpha 238, 136 and 34, and 190 ends the loop.
        float radius = currentRadius % waveInterval;

        while (true) {
            int alpha = (int) ((1.0f - radius / maxRadius) * 255);
            if (alpha <= 0) {
                break;
            }
            if (showShadow) {
                // The shadow uses a quarter of the ring's alpha; its stroke is waveInterval wide
                // and centred half an interval inside the ring, so it fills the band back to the
                // previous ring.
                shadowPaint.setAlpha(alpha >> 2);
                canvas.drawCircle(centerX, centerY, radius - waveInterval / 2, shadowPaint);
            }
            wavePaint.setAlpha(alpha);
            canvas.drawCircle(centerX, centerY, radius, wavePaint);
            radius += waveInterval;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        /*
         * 界面一获得焦点就开始线程，失去焦点就停止线程
         */
        if (hasWindowFocus) {
            initLayout();
        } else {
            stop();
        }
    }

    @Override
    public void run() {
        while (running) {
            if (!paused) {
                if (expanding) {
                    currentRadius += 2f;
                } else {
                    currentRadius -= 2f;
                }
                // Passing maxRadius while expanding wraps back to the starting remainder, so the
                // pattern repeats.
                if (currentRadius > maxRadius) {
                    currentRadius = maxRadius % waveInterval;
                }
                postInvalidate();
            }

            try {
                // 2 pixels per 40 ms step moves the rings at 50 pixels per second.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
