/*
 * Plays an animated GIF resource through android.graphics.Movie as a view that redraws itself.
 * Each onDraw computes the playback position from uptime, draws the frame scaled and centred, and
 * posts another animation-frame invalidate while visible. The loop therefore stops when the view
 * is hidden and restarts when a visibility callback calls scheduleRedraw. onMeasure sets the scale
 * and drawn size, onLayout turns them into centring offsets, and setPaused freezes or resumes the
 * position.
 */
package cn.talvizo.psychology.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;

import cn.talvizo.psychology.R;

import java.io.InputStream;

public class GifView extends View {
    private Movie movie;

    private int resourceId;

    private float offsetX;

    private float offsetY;

    private float scaleX;

    private float scaleY;

    private int movieWidth;

    private int movieHeight;

    private boolean visible;

    /**
     * Uptime at which position zero was shown; zero means not started yet, and setPaused shifts it
     * on resume.
     */
    private long movieStart;

    /**
     * Position in milliseconds that drawMovie shows; updateMovieTime keeps it below the duration,
     * while setMovieTime sets it directly.
     */
    private int movieTime = 0;

    private volatile boolean paused;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleX = scaleY = 1;
        visible = true;
        paused = false;
        init(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.GifView, defStyleAttr, R.style.Widget_GifView);
        // A resource id of -1 leaves movie null, and the view then measures to its suggested
        // minimum.
        resourceId = array.getResourceId(R.styleable.GifView_gif, -1);
        paused = array.getBoolean(R.styleable.GifView_paused, false);
        array.recycle();

        if (resourceId != -1) {
            InputStream stream = getResources().openRawResource(resourceId);
            movie = Movie.decodeStream(stream);
        }
    }

    private void updateMovieTime() {
        long now = android.os.SystemClock.uptimeMillis();
        if (movieStart == 0) { // first time
            movieStart = now;
        }
        int dur = movie.duration();
        // A movie reporting zero duration is treated as one second, so the modulo below never
        // divides by zero.
        if (dur == 0) {
            dur = 1000;
        }
        // For example, 2500 ms after start with a 1000 ms movie gives position 500.
        movieTime = (int) ((now - movieStart) % dur);
    }

    public Movie getMovie() {
        return movie;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                updateMovieTime();
                drawMovie(canvas);
                // Asking for the next frame from inside onDraw keeps the animation running; a
                // paused view draws its frozen frame once and stops asking.
                scheduleRedraw();
            } else {
                drawMovie(canvas);
            }
        }
    }

    private void drawMovie(Canvas canvas) {
        movie.setTime(movieTime);
        canvas.save();
        // Offsets are in view pixels, so they are divided by the scale before drawing on the
        // scaled canvas; offsetX 50 with scaleX 2 draws at 25, which lands at pixel 50.
        canvas.scale(scaleX, scaleY);
        movie.draw(canvas, offsetX / scaleX, offsetY / scaleY);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the scaled movie in the size the parent gave; when the sizes are equal the
        // offsets are zero.
        offsetX = (getWidth() - movieWidth) / 2.0f;
        offsetY = (getHeight() - movieHeight) / 2.0f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int mWidth = movie.width();
            int mHeight = movie.height();

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);

            // the previous scale is kept when the movie fits an AT_MOST spec, and under an
            // UNSPECIFIED one
            if (widthMode != MeasureSpec.UNSPECIFIED
                    && (widthMode != MeasureSpec.AT_MOST || mWidth > requestedWidth)) {
                // Under EXACTLY, or under AT_MOST when the movie is wider, the width stretches to
                // the request; a 100 pixel movie in an exact 250 spec gets scaleX 2.5 and measures
                // 250.
                scaleX = 1.f * requestedWidth / mWidth;
            }

            if (heightMode != MeasureSpec.UNSPECIFIED
                    && (heightMode != MeasureSpec.AT_MOST || mHeight > requestedHeight)) {
                scaleY = 1.f * requestedHeight / mHeight;
            }

            movieWidth = (int)(mWidth * scaleX);
            movieHeight = (int)(mHeight * scaleY);

            setMeasuredDimension(movieWidth, movieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(),
                    getSuggestedMinimumHeight());
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Turning the screen off clears visible so the redraw loop ends; turning it on starts the
        // loop again.
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        if (visible) {
            postInvalidateOnAnimation();
        }
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        // A new movie may have a different size, so layout reruns to recompute scale and offsets.
        requestLayout();
    }

    public void setMovieResource(int rid) {
        resourceId = rid;
        movie = Movie.decodeStream(getResources().openRawResource(resourceId));
        requestLayout();
    }

    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Moves the start back by the frozen position so playback resumes at that frame;
            // movieTime 300 sets the start 300 ms before now.
            this.movieStart = android.os.SystemClock.uptimeMillis() - movieTime;
        }
        invalidate();
    }
}
