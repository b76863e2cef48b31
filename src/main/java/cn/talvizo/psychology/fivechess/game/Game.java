/*
 * Holds the gomoku board state and applies moves. GameView and the computer thread both call
 * addChess, which is synchronized with reset so a move and a restart never interleave. After each
 * change a numbered message goes to the Handler, which delivers it on its own thread. A game only
 * accepts moves after reset or setPlaying(true).
 */
package cn.talvizo.psychology.fivechess.game;

import android.os.Handler;

import cn.talvizo.psychology.mind.game.chess.AI;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * 棋局: 棋盘, 轮到谁下, 落子记录和胜负判断. 每次变化都发消息给 handler:
 * 0=游戏结束 (arg1 是胜方的 type), 1=落子, 2=轮到的一方改变.
 * addChess 也会在电脑的后台线程里调用.
 */
public class Game {

    public static final int GAME_OVER = 0;
    public static final int ADD_CHESS = 1;
    public static final int ACTIVE_CHANGE = 2;

    /**
     * Board width and height in cells; coordinates run from 0 to SCALE-1 on both axes.
     */
    public static final int SCALE = AI.CHESS_COLUMNS;

    private Handler handler;
    private Player me;
    private Player challenger;
    /**
     * 0=人机, 只有自己用触摸下棋
     */
    private int mode;
    /**
     * Starts false, so addChess rejects every move until reset or setPlaying(true) is called.
     */
    private boolean playing;
    /**
     * 黑方 (1) 先下, 游戏结束后为 0 (没有轮到的一方)
     */
    private int active = 1;
    // 0=空, 其他是落子一方的 type
    private int[][] chessMap = new int[SCALE][SCALE];
    /**
     * Every accepted move in play order; cleared by reset.
     */
    private LinkedList<Coordinate> actions = new LinkedList<>();

    public Game(Handler handler, Player me, Player challenger) {
        this.handler = handler;
        this.me = me;
        this.challenger = challenger;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getActive() {
        return active;
    }

    /**
     * Returns the live list, not a copy, so callers see later moves and changes made through it
     * reach the game.
     */
    public LinkedList<Coordinate> getActions() {
        return actions;
    }

    /**
     * Returns the live array, indexed [x][y] (column first), so a caller that writes into it
     * changes the game's board.
     */
    public int[][] getChessMap() {
        return chessMap;
    }

    /**
     * 触摸落子的一方: 人机模式下只有自己, 其他模式是当前轮到的一方.
     */
    public Player getTouchPlayer() {
        // For example, with me as black (1) and a non-zero mode: while active is 2 the touch goes
        // to challenger, and while it is 1 it goes to me.
        return mode == 0 || active == me.getType() ? me : challenger;
    }

    /**
     * 轮到 player 且格子为空时落子. 五子连成时游戏结束, 否则轮到另一方.
     */
    public synchronized boolean addChess(Coordinate coordinate, Player player) {
        // A move is refused, with no message, when the game is stopped, when it is the other
        // side's turn or when the cell is taken. x and y must already lie within 0 to SCALE-1,
        // because nothing here checks the range.
        if (!playing || player.getType() != active || chessMap[coordinate.x][coordinate.y] != 0) {
            return false;
        }
        chessMap[coordinate.x][coordinate.y] = player.getType();
        actions.add(coordinate);
        // The stone is placed before the check, because isWin counts from the new stone outward
        // and adds 1 for the stone itself.
        if (isWin(coordinate.x, coordinate.y, player.getType())) {
            playing = false;
            active = 0;
            // ADD_CHESS is queued before GAME_OVER, so the Handler redraws the winning stone
            // before it handles the end of the game.
            handler.sendEmptyMessage(ADD_CHESS);
            handler.obtainMessage(GAME_OVER, player.getType(), 0).sendToTarget();
        } else {
            // Flips between the two players' types; with types 1 and 2, black's move makes active
            // 2 and white's move makes it 1.
            active = active == me.getType() ? challenger.getType() : me.getType();
            handler.sendEmptyMessage(ADD_CHESS);
        }
        return true;
    }

    /**
     * Clears the board and the move list, gives black (1) the first move and reopens the game,
     * then sends ACTIVE_CHANGE so the UI can show whose turn it is.
     */
    public synchronized void reset() {
        for (int[] row : chessMap) {
            Arrays.fill(row, 0);
        }
        actions.clear();
        active = 1;
        playing = true;
        handler.sendEmptyMessage(ACTIVE_CHANGE);
    }

    /**
     * 横, 竖, 两条斜线中任一方向连成五子
     */
    private boolean isWin(int x, int y, int type) {
        int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : directions) {
            // For example, with the new stone at column 5 and own stones at columns 3, 4, 6 and 7
            // of the same row, count gives 2 to the right and 2 to the left, so 1+2+2=5 wins. A
            // line of six or more also wins because the test is >=.
            if (1 + count(x, y, d[0], d[1], type) + count(x, y, -d[0], -d[1], type) >= 5) {
                return true;
            }
        }
        return false;
    }

    private int count(int x, int y, int dx, int dy, int type) {
        int n = 0;
        // Steps away from the new stone and stops at the board edge or at the first cell that is
        // not the player's, so an empty cell or an opposing stone ends the run.
        for (x += dx, y += dy; x >= 0 && x < SCALE && y >= 0 && y < SCALE && chessMap[x][y] == type; x += dx, y += dy) {
            n++;
        }
        return n;
    }
}
