/*
 * Draws a five-in-a-row board from the AI's map onto a transparent surface and animates each move.
 * A piece slides out from a table area to a start point, then travels toward the target cell,
 * bouncing vertically, before the activity is told to play there. A background thread calls
 * drawFrame about every 30 ms, and drawFrame dispatches on the state field (0 idle, 1 leaving the
 * table, 2 starting the move, 3 moving). Taps choose the user's target, getNextChess chooses the
 * computer's, and setPsyScore turns a score into the user's speed and bounce. setParentActivity
 * and surfaceChanged must run before drawing, since they supply the geometry and bitmaps.
 */
package cn.talvizo.psychology.fivechess.animated;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.talvizo.psychology.R;
import cn.talvizo.psychology.mind.game.chess.AI;
import cn.talvizo.psychology.mind.game.chess.ChessMapRating;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Registers itself as the holder callback in init, so surfaceChanged can lay out geometry whenever
 * the surface size changes.
 */
public class ChessGameView extends SurfaceView implements View.OnClickListener, SurfaceHolder.Callback {

    /**
     * Singleton from AI.getInstance, read for the board map and for scored candidate cells.
     */
    private AI ai;

    private FiveChessActivity parentActivity;
    /**
     * 动画线程是否正在运行
     */
    private boolean running;

    /**
     * Set on the first valid tap, so the timer, start-guide hiding and drawing thread are started
     * only once.
     */
    private boolean started = false;
    /**
     * 棋盘的位置
     */
    private int boardLeft = 0;
    private int boardTop = 0;
    private int boardWidth = 1;
    private int boardHeight = 1;

    /**
     * Pixel position where the piece image of cell (0,0) is drawn, centring a square piece in the
     * cell; set by createChessBitmap.
     */
    private int originX;
    private int originY;

    /**
     * 桌面的位置
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * 当前状态 <br/>
     * 0=空闲<br/>
     * 1=播放出桌动画<br/>
     * 2=开始移动<br/>
     * 3=正在播放移动动画
     */
    private int state = 0;

    /**
     * 目标坐标（棋谱位置
     */
    private int[] targetCell = new int[2];

    /**
     * 起始坐标
     */
    private int[] startPoint = new int[2];
    /**
     * 终点坐标
     */
    private int[] endPoint = new int[2];

    /**
     * 格子宽度
     */
    int cellWidth = 0;
    /**
     * Board size divided by CHESS_COLUMNS with integer division, so a remainder of a few pixels is
     * left at the right and bottom; touch mapping uses the same values.
     */
    int cellHeight = 0;
    /**
     * 移动进度
     */
    private float moveProgress = 0;
    /**
     * 跳动偏移
     */
    private float bounceOffset = 0;

    /**
     * 跳动方向是向上还是向下，true表示向上
     */
    private boolean bounceUp = true;

    /**
     * SurfaceView控制
     */
    SurfaceHolder surfaceHolder;
    /**
     * Square piece images, all recreated in surfaceChanged at three quarters of a column width.
     */
    Bitmap blackBitmap = null;
    Bitmap whiteBitmap = null;
    Bitmap blackFrameBitmap = null;
    Bitmap whiteFrameBitmap = null;
    Bitmap blackMoveBitmap = null;
    Bitmap whiteMoveBitmap = null;
    Bitmap targetBitmap = null;

    /**
     * 移动的速度，一帧移动速率
     */
    private float pace = 0;
    /**
     * 跳动的幅度
     */
    private int bounceAmplitude = 60 * 3;
    /**
     * 每帧跳动的步长
     */
    private int bounceStep = bounceAmplitude / 6;

    private int padding = 20;

    private int margin = 50;

    /**
     * 速度是分数的系数
     */
    private float paceRatio = 0;
    /**
     * 画笔
     */
    private Paint chessPaint = new Paint();
    private boolean paused = false;

    /**
     * 用于清除画面
     */
    Paint clearPaint = new Paint();

    /**
     * Both constructors call init, so the holder callback and paints are set up whichever way the
     * view is built.
     */
    public ChessGameView(Context context) {
        super(context);
        init();
    }

    public ChessGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void pause() {
        this.paused = true;
    }

    /**
     * Sorts the AI's candidates by score, highest first, and targets the first one. For example,
     * scores 5, 9 and 7 sort to 9, 7, 5 and the cell scored 9 is chosen. An empty list returns
     * DRAW and leaves the target unchanged.
     */
    public int getNextChess() {
        Log.v("ChessGameView", "getNextChess()");

        ChessMapRating[] chessMapScores = ai.getChessMapScores();
        if (chessMapScores.length == 0) {
            return AI.CHESS_STATUS_DRAW;
        }
        // 排序
        Arrays.sort(chessMapScores, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                ChessMapRating lhs = (ChessMapRating) arg0;
                ChessMapRating rhs = (ChessMapRating) arg1;
                // Returns 1 when lhs scores lower, which puts larger scores first; equal scores
                // keep their order because object sorting in Arrays.sort is stable.
                return (lhs.score < rhs.score) ? 1 : ((lhs.score == rhs.score) ? 0
                        : -1);
            }
        });
        ChessMapRating maxScoreChess = chessMapScores[0];
        setTargetChess(maxScoreChess.x, maxScoreChess.y);
        return AI.CHESS_STATUS_OK;
    }

    /**
     * Per-frame step for the computer's piece, equal to the horizontal distance divided by 100:
     * start x 500 and end x 100 give 4 pixels per frame. The sign can be negative, which
     * drawMoveAnimation removes with Math.abs.
     */
    private float getAIPace() {
        float d = startPoint[0] - endPoint[0];
        return (d / 2000) * 20;
    }

    /**
     * Per-frame step for leaving the table, equal to the horizontal distance divided by 25: 200
     * pixels give 8 pixels per frame, so about 25 frames, or roughly 750 ms at the 30 ms sleep.
     */
    private float getStartAreaPace() {
        float p = (startPoint[0] - startX);
        return (p / 2000) * 80;
    }

    /**
     * 创建棋子
     */
    private Bitmap createChessBitmap(int width, int height, int type) {
        // The side of the square piece is three quarters of a column width. For example, a
        // 600-pixel board with 15 columns gives 40 * 3 / 4 = 30.
        int bounds = boardWidth / AI.CHESS_COLUMNS * 3 / 4;
        // Updates the shared origin on every call, so the origin depends on cellWidth and
        // cellHeight already being set.
        originX = boardLeft + cellWidth / 2 - bounds / 2;
        originY = boardTop + cellHeight / 2 - bounds / 2;
        Bitmap bitmap = Bitmap.createBitmap(bounds, bounds, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable chessDraw = null;
        // Type codes 0 to 6 select the piece, moving-piece, last-move frame or target drawable;
        // any other code falls back to the black piece.
        switch (type) {
            case 0:
                chessDraw = getResources().getDrawable(R.drawable.fc_black_chess);
                break;
            case 1:
                chessDraw = getResources().getDrawable(R.drawable.fc_white_chess);
                break;
            case 2:
                chessDraw = getResources().getDrawable(R.drawable.fc_black_chess_move);
                break;
            case 3:
                chessDraw = getResources().getDrawable(R.drawable.fc_white_chess_move);
                break;
            case 4:
                chessDraw = getResources().getDrawable(R.drawable.fc_black_chess_frame);
                break;
            case 5:
                chessDraw = getResources().getDrawable(R.drawable.fc_white_chess_frame);
                break;
            case 6:
                chessDraw = getResources().getDrawable(R.drawable.fc_target);
                break;
            default:
                chessDraw = getResources().getDrawable(R.drawable.fc_black_chess);
                break;
        }
        chessDraw.setBounds(0, 0, bounds, bounds);
        chessDraw.draw(canvas);
        return bitmap;
    }

    private void drawBoard(Canvas canvas) {
        int[][] map = ai.getChessMap();
        // The first map index is the column (x) and the second is the row (y); cells holding a
        // value other than 0 or 1 draw nothing.
        for (int i = 0; i < AI.CHESS_COLUMNS; i++) {
            for (int j = 0; j < AI.CHESS_COLUMNS; j++) {
                // 1=白子，0=黑子
                if (map[i][j] == 1) {
                    canvas.drawBitmap(whiteBitmap, originX + (cellWidth) * i,
                            originY + (cellHeight) * j,
                            chessPaint);
                } else if (map[i][j] == 0) {
                    canvas.drawBitmap(blackBitmap, originX + (cellWidth) * i,
                            originY + (cellHeight) * j,
                            chessPaint);
                }
            }
        }
        // lastMove holds colour, x and y; the highlight frame is drawn only when the colour is 0
        // (black) or 1 (white).
        int[] lastMove = parentActivity.getLastMove();
        Bitmap frameBitmap = null;
        switch (lastMove[0]) {
            case 0:
                frameBitmap = blackFrameBitmap;
                break;
            case 1:
                frameBitmap = whiteFrameBitmap;
                break;
            default:
                break;
        }
        if (frameBitmap != null) {
            canvas.drawBitmap(frameBitmap, originX + lastMove[1] * cellWidth,
                    originY + lastMove[2] * cellHeight, chessPaint);
        }
    }

    /**
     * 播放出桌子动画
     */
    private void drawStartAnimation(Canvas canvas) {
        // x advances by moveProgress, and y follows the straight line from the table corner to
        // startPoint using that line's slope.
        float x = startX + moveProgress;
        float y = startY + moveProgress * (startPoint[1] - startY) / (startPoint[0] - startX);
        // Stops once x reaches startPoint or y has risen to it (startPoint lies 200 pixels above
        // the table). It then resets progress and bounce and switches to state 2, so the next
        // frame starts the move from startPoint.
        if ((startPoint[0] <= x) || startPoint[1] >= y) {
            // 到达起始点
            moveProgress = 0;
            pace = 0;
            bounceAmplitude = 0;
            bounceOffset = 0;
            state = 2;
            return;
        }
        Bitmap moveBitmap = whiteMoveBitmap;
        // The user (role 0) moves a black piece and the computer (role 1) moves a white one.
        if (1 == parentActivity.getRole()) {
            moveBitmap = whiteMoveBitmap;
        } else {
            moveBitmap = blackMoveBitmap;
        }
        canvas.drawBitmap(moveBitmap, x, y, chessPaint);

        // A target value of -1 means no cell is chosen yet, so the marker is drawn only after a
        // choice is made.
        if (targetCell[0] != -1) {
            // 目标位置
            canvas.drawBitmap(targetBitmap, endPoint[0], endPoint[1], chessPaint);
        }

        // Progress grows in the direction of startPoint relative to the table corner.
        if (startPoint[0] > startX) {
            moveProgress += pace;
        } else {
            moveProgress -= pace;
        }
    }

    /**
     * 绘制移动动画
     */
    private void drawMoveAnimation(Canvas canvas) {
        Bitmap moveBitmap = whiteMoveBitmap;
        // The computer's piece never bounces. The user's piece stays still until a target exists,
        // because its pace is forced to zero.
        if (parentActivity.getRole() == 1) {

            moveBitmap = whiteMoveBitmap;
            bounceStep = 0;
            bounceAmplitude = 0;

            bounceOffset = 0;
        } else {
            moveBitmap = blackMoveBitmap;
            if (targetCell[0] == -1) {
                pace = 0;
            }
        }
        // The move is finished when the horizontal distance has been covered. State is set to idle
        // before playAt, so later frames draw only the board.
        if (Math.abs(endPoint[0] - startPoint[0]) <= Math.abs(moveProgress)) {
            parentActivity.nextMoveCount();
            // 动画结束，落子
            state = 0;
            parentActivity.playAt(targetCell[0], targetCell[1]);
            return;
        }
        float x = startPoint[0] + moveProgress;
        // The bounce offset is added on top of the linear path, so the piece wobbles around the
        // straight line toward the target.
        float y = (startPoint[1] + bounceOffset)
                + moveProgress * (endPoint[1] - startPoint[1]) / (endPoint[0] - startPoint[0]);
        canvas.drawBitmap(moveBitmap, x, y, chessPaint);

        if (targetCell[0] != -1) {
            // 目标位置
            canvas.drawBitmap(targetBitmap, endPoint[0], endPoint[1], chessPaint);
        }

        // Uses Math.abs because pace carries the sign of start minus end, both from getAIPace and
        // from setPsyScore.
        if (endPoint[0] > startPoint[0]) {
            moveProgress += Math.abs(pace);
        } else {
            moveProgress -= Math.abs(pace);
        }
        // The offset swings between just beyond plus and minus the amplitude. For example,
        // amplitude 60 with step 15 goes 0, 15 … 75, flips direction, and then descends to -75
        // before flipping again.
        if (bounceAmplitude > 0) {

            if (bounceUp) {
                bounceOffset += bounceStep;
                if (bounceOffset > bounceAmplitude) {
                    bounceUp = false;
                }
            } else {
                bounceOffset -= bounceStep;
                if (bounceOffset < -bounceAmplitude) {
                    bounceUp = true;
                }
            }
        }
    }

    /**
     * 是否可以移动到指定位置？
     *
     * @param x 棋谱x
     * @param y 棋谱y
     */
    public boolean isValidMove(int x, int y) {
        // Accepts only cells holding 2, and only during the user's role. The indices must lie
        // inside the map; onTouchEvent guarantees this with its bounds checks.
        if (ai.getChessMap()[x][y] == 2 && parentActivity.getRole() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Clears the target and resets the motion. After role 0, the computer picks its next cell, and
     * finishGame is called when the returned status is non-negative; otherwise the user's timer
     * starts. In both cases state 1 then sends the next piece out from the table.
     */
    public void endTurn(int role) {
        setTargetChess(-1, -1);
        moveProgress = 0;
        bounceUp = true;
        bounceOffset = 0;
        if (role == 0) {
            // 判断是否结束
            if (getNextChess() >= 0) {
                // 游戏结束
                parentActivity.finishGame();
            }
        } else {
            // 开始用户阶段
            parentActivity.startTimer();
        }
        state = 1;
    }

    /**
     * 处理用户点击落子，首次点击时开始游戏
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while the computer plays.
        if (parentActivity.getRole() == 1) {
            return true;
        }
        // Once the user's target is chosen and the piece is moving, further taps are ignored.
        if (state == 3 && targetCell[0] != -1) {
            return true;
        }
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // Taps must fall strictly inside the grid area measured in whole cells.
        if (!(x > boardLeft && x < boardLeft + cellWidth * AI.CHESS_COLUMNS)) {
            return true;
        }
        if (!(y > boardTop && y < boardTop + cellHeight * AI.CHESS_COLUMNS)) {
            return true;
        }
        // A piece is placed only when the finger lifts.
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        // Maps pixels to a cell by integer division. For example, boardLeft 20, cellWidth 40 and x
        // 105 give 85 / 40 = 2.
        int cx = (int) (x - boardLeft) / cellWidth;
        int cy = (int) (y - boardTop) / cellHeight;
        if (isValidMove(cx, cy)) {
            // Clearing the ratio makes the next setPsyScore call recompute it from the newly
            // chosen end point.
            paceRatio = 0;
            if (!started) {
                parentActivity.startTimer();
                started = true;
                parentActivity.hideStartGuide();
                startAnimationThread();
            }


            setTargetChess(cx, cy);
            state = 3;
            return true;
        }

        return true;

    }

    public void resume() {
        this.paused = false;
    }

    /**
     * 启动绘制动画
     */
    public void startAnimationThread() {
        // Resets the motion and enters state 1, then redraws roughly every 30 ms until running is
        // cleared by stopAnimation or surfaceDestroyed. An interrupt is only logged, and the loop
        // continues.
        new Thread(new Runnable() {
            public void run() {
                moveProgress = 0;
                bounceOffset = 0;
                running = true;
                state = 1;
                while (running) {
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    drawFrame();
                }

            }
        }).start();

    }

    public void stopAnimation() {
        this.running = false;
    }

    /**
     * 重置游戏，用于新游戏
     */
    public void reset() {
        // Sets only the idle state; the target, progress and bounce keep their values.
        state = 0;
    }

    public void setParentActivity(FiveChessActivity activity) {
        this.parentActivity = activity;
    }

    /**
     * 根据分数调整速度
     *
     * @param score
     */
    public void setPsyScore(int score) {
        // Without a target, pace is zeroed even if the method returns early below.
        if (targetCell[0] == -1) {
            // 尚未选定目标
            pace = 0;
        }

        // The ratio is computed once per target as horizontal distance over 2000, and onTouchEvent
        // clears it.
        if (paceRatio == 0) {
            paceRatio = (float) (startPoint[0] - endPoint[0]) / 2000;
        }
        if (1 == parentActivity.getRole()) {
            // 电脑走
            return;
        }
        // Scores of 90 or more remove the bounce. Otherwise amplitude is (90 - score) * 2: score
        // 70 gives 40 with step 5, and score 50 gives 80 with step 20.
        if (score >= 90) {
            bounceStep = 0;
            bounceAmplitude = 0;
        } else {

            // 跳动幅初始值
            bounceAmplitude = (90 - score) * 2;

            if (score > 60) {
                bounceStep = bounceAmplitude / 8;
            } else {
                bounceStep = bounceAmplitude / 4;
            }
        }

        // For example, a distance of 400 gives a ratio of 0.2, and score 80 then gives 80 * 0.2 *
        // 3 / 80 = 0.6 pixels per frame.
        pace = score * paceRatio * 3 / 80;

    }

    /**
     * 设置目标棋子位置
     *
     * @param x 棋谱x
     * @param y 棋谱y
     */
    public void setTargetChess(int x, int y) {
        // (-1, -1) marks no target. The end point is computed from the current origin and cell
        // size, so it is only meaningful after surfaceChanged. For example, x 3 with cellWidth 40
        // and originX 28 gives 148.
        targetCell[0] = x;
        targetCell[1] = y;

        this.endPoint[0] = originX + cellWidth * x;

        this.endPoint[1] = originY + cellHeight * y;

    }

    public void drawFrame() {
        // lockCanvas returns null when the surface is not ready, and that frame is skipped.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (surfaceHolder == null || canvas == null) {
            Log.d("ChessGameView", "mholde=" + surfaceHolder + "  canvas=" + canvas);
            return;
        }

        // The CLEAR transfer mode wipes the surface to transparent, so whatever lies beneath the
        // translucent, on-top view shows through.
        canvas.drawPaint(clearPaint);

        drawBoard(canvas);
        switch (state) {
            case 1:
                // State 1 recomputes pace each frame from the distance between the table and the
                // start point.
                pace = getStartAreaPace();
                drawStartAnimation(canvas);
                break;
            case 2:
                // In state 2 the computer gets a distance-based pace, while the user keeps the
                // pace set by setPsyScore. It then moves to state 3 and draws the first frame of
                // the move.
                if (parentActivity.getRole() == 1) {
                    pace = getAIPace();
                }
                state = 3;
                drawMoveAnimation(canvas);
                break;
            case 3:
                drawMoveAnimation(canvas);
                break;
            default:
                break;
        }

        surfaceHolder.unlockCanvasAndPost(canvas);
        // Called once per frame from the drawing thread, after the frame is posted.
        parentActivity.updateScoreView();
    }

    /**
     * 初始化
     */
    void init() {
        ai = AI.getInstance();
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        state = 0;
        // A translucent format with z-order on top lets the view overlay the board image behind
        // it.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        chessPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setTargetChess(-1, -1);


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("ChessGameView", "surfaceChanged");
        int[] loc = new int[4];
        // The activity fills a four-int array with board left, top, width and height; the same
        // array is reused below for the table location.
        parentActivity.getBoardLocation(loc);
        boardLeft = loc[0];
        boardTop = loc[1];
        boardWidth = loc[2];
        boardHeight = loc[3];
        if (blackBitmap != null) {
            blackBitmap.recycle();
        }
        if (whiteBitmap != null) {
            whiteBitmap.recycle();
        }

        // Cell sizes must be set before createChessBitmap runs, because it reads them to compute
        // the drawing origin.
        cellWidth = boardWidth / AI.CHESS_COLUMNS;
        cellHeight = boardHeight / AI.CHESS_COLUMNS;
        blackBitmap = createChessBitmap(boardWidth, boardHeight, 0);
        whiteBitmap = createChessBitmap(boardWidth, boardHeight, 1);
        blackMoveBitmap = createChessBitmap(boardWidth, boardHeight, 2);
        whiteMoveBitmap = createChessBitmap(boardWidth, boardHeight, 3);
        blackFrameBitmap = createChessBitmap(boardWidth, boardHeight, 4);
        whiteFrameBitmap = createChessBitmap(boardWidth, boardHeight, 5);
        targetBitmap = createChessBitmap(boardWidth, boardHeight, 6);
        parentActivity.getTableLocation(loc);
        startX = loc[0];
        startY = loc[1];
        // The start point is the table's horizontal centre, 200 pixels above the table's top.
        startPoint[0] = startX + loc[2] / 2;
        startPoint[1] = startY - 200;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("usertrack", "surfaceDestroyed");
        // surface销毁后停止绘制线程
        running = false;
    }

    /**
     * Returns the live array that the view keeps updating.
     */
    public int[] getTargetChess() {
        return targetCell;
    }
}
