/*
 * Mutable column/row pair that Game and GameView pass around to address one board cell.
 */
package cn.talvizo.psychology.fivechess.game;

/**
 * 棋盘上的一个格子, x 是横向的列, y 是纵向的行.
 */
public class Coordinate {
    public int x;
    public int y;

    public Coordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
