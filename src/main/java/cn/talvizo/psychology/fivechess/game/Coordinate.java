package cn.talvizo.psychology.fivechess.game;

/**
 * 棋盘上的一个格子, a 是横向的列, b 是纵向的行.
 */
public class Coordinate {
    public int a;
    public int b;

    public Coordinate(int x, int y) {
        this.a = x;
        this.b = y;
    }
}
