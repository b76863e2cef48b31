/*
 * Plain mutable record of one candidate move; its fields are public and have no checks.
 */
package cn.talvizo.psychology.mind.game.chess;

/**
 * 一个没下棋的地方的得分. x, y 与 AI.placeChess 的 row, column 相同, score 越高越好, role 是该下棋的一方
 * (0=玩家, 1=电脑).
 */
public class ChessMapRating {
  public int x;
  public int y;
  public int score;
  public int role;
}
