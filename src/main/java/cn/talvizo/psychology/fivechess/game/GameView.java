/*
 * Draws the board and stones for a Game, and its touch handler turns the finger-up position into a
 * cell and sends it to Game.addChess for the player that getTouchPlayer picks. The view does not
 * store stones; it reads the live chess map on every draw, so a redraw after each Handler message
 * shows the current position. Cell size comes from onSizeChanged and stays 0 until the first
 * layout.
 */
package cn.talvizo.psychology.fivechess.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 画 11x11 的棋盘和棋子, 把点击变成格子交给 Game. 格子 x 占横向 x*mChessSize 到 (x+1)*mChessSize.
 */
public class GameView extends View {

    private Game game;
    /**
     * Pixel size of one cell; it stays 0 until the first layout, and until then touches are
     * ignored.
     */
    private int mChessSize;
    private Paint linePaint = new Paint();
    private Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GameView(Context context) {
        this(context, null);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.BLACK);
        blackPaint.setColor(Color.BLACK);
        whitePaint.setColor(Color.WHITE);
        edgePaint.setColor(Color.DKGRAY);
        edgePaint.setStyle(Paint.Style.STROKE);
    }

    public void setGame(Game game) {
        this.game = game;
        refresh();
    }

    public int getmChessSize() {
        return mChessSize;
    }

    /**
     * 也会在电脑的后台线程里调用
     */
    public void refresh() {
        // postInvalidate may be called from any thread, which is why refresh can be called from
        // the computer's worker thread.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division leaves spare pixels. With SCALE 11 and a 1080x1920 view the cell is 98
        // px, so the board covers 1078 px, and the rest of the longer side takes no moves.
        mChessSize = Math.min(w, h) / Game.SCALE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mChessSize / 2f;
        // Lines run from the centre of the first cell to the centre of the last, so stones sit on
        // the intersections, not inside squares.
        float end = mChessSize * Game.SCALE - half;
        for (int i = 0; i < Game.SCALE; i++) {
            float p = mChessSize * i + half;
            canvas.drawLine(half, p, end, p, linePaint);
            canvas.drawLine(p, half, p, end, linePaint);
        }
        if (game == null) {
            return;
        }
        int[][] map = game.getChessMap();
        // A radius of 3/8 gives a stone 3/4 of a cell wide, which leaves a gap between
        // neighbouring stones.
        float radius = mChessSize * 3 / 8f;
        for (int x = 0; x < Game.SCALE; x++) {
            for (int y = 0; y < Game.SCALE; y++) {
                float cx = mChessSize * x + half;
                float cy = mChessSize * y + half;
                // 1=黑子, 2=白子
                if (map[x][y] == 1) {
                    canvas.drawCircle(cx, cy, radius, blackPaint);
                } else if (map[x][y] == 2) {
                    canvas.drawCircle(cx, cy, radius, whitePaint);
                    // White stones get a grey outline in a second pass so they stay visible.
                    canvas.drawCircle(cx, cy, radius, edgePaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up places a stone. The non-negative check is needed because the int cast
        // rounds toward zero, which would map a touch at x=-0.5 to column 0.
        if (event.getAction() == MotionEvent.ACTION_UP && game != null && mChessSize > 0
                && event.getX() >= 0 && event.getY() >= 0) {
            int x = (int) (event.getX() / mChessSize);
            int y = (int) (event.getY() / mChessSize);
            // Touches in the spare strip beyond the board give an index of SCALE or more and are
            // dropped.
            if (x < Game.SCALE && y < Game.SCALE) {
                game.addChess(new Coordinate(x, y), game.getTouchPlayer());
            }
        }
        // Returns true for every event, including ACTION_DOWN; a view that does not take
        // ACTION_DOWN receives no later ACTION_UP.
        return true;
    }
}
