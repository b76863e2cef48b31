/*
 * Java side of a native board-game engine loaded from the "mood-regulation" library. start fills
 * an 11x11 board and opens a native game. placeChess passes each move to native placeChess0 and
 * copies moves that continue the game into chessMap. stop or a final result closes the native
 * game. gameStatus gates moves, and getInstance hands out one lazily created shared object.
 */
package cn.talvizo.psychology.mind.game.chess;

public class AI {

  static {
    // Runs when the class is first initialized; every native method below depends on this library
    // being loaded.
    System.loadLibrary("mood-regulation");
  }

  public static final int CHESS_COLUMNS = 11;

  // constants for indicating the game status
  public static final int GAME_STATUS_NOT_STARTED = 0;
  public static final int GAME_STATUS_RUNNING = 1;
  public static final int GAME_STATUS_OVER = 2;

  /**
   * placeChess relies on this ordering: negative codes mean the game goes on or the move was
   * refused, and codes of 0 and up end the game.
   */
  public static final int CHESS_STATUS_REJECTED = -2;
  public static final int CHESS_STATUS_OK = -1;
  public static final int CHESS_STATUS_PLAYER_WIN = 0;
  public static final int CHESS_STATUS_AI_WIN = 1;
  public static final int CHESS_STATUS_DRAW = 2;

  private static AI instance = null;

  public static AI getInstance() {
    if (instance == null) {
      instance = new AI();
    }

    return instance;
  }

  private int gameStatus = GAME_STATUS_NOT_STARTED;
  private int gameResult = CHESS_STATUS_OK;
  private int[][] chessMap; // 保存当前棋局

  public int[][] getChessMap() {
    return chessMap;
  }

  public int placeChess(int player, int row, int column) {
    if (gameStatus != GAME_STATUS_RUNNING) {
      return CHESS_STATUS_REJECTED;
    }

    gameResult = placeChess0(player, row, column);

    // Example: if placeChess0 returns 0, the native game is closed and status becomes over, and
    // the finishing move is not copied into chessMap. Any later move then gets -2 without reaching
    // native code.
    if (gameResult >= 0) { // otherwise continue

      closeGame();
      gameStatus = GAME_STATUS_OVER;
    } else if (gameResult != CHESS_STATUS_REJECTED) {
      chessMap[row][column] = (byte) player;
    }

    return gameResult;
  }

  public int start() {
    // initialize the chess map
    chessMap = new int[CHESS_COLUMNS][CHESS_COLUMNS];
    for (int i = 0; i < CHESS_COLUMNS; i++) {
      for (int j = 0; j < CHESS_COLUMNS; j++) {
        // Every cell starts as 2, and placeChess later overwrites cells with the player value it
        // was given.
        chessMap[i][j] = 2;
      }
    }

    gameStatus = GAME_STATUS_RUNNING;
    return newGame();
  }

  public void stop() {
    // Returning early when the game is already over means a game that was closed by placeChess is
    // not closed a second time.
    if (gameStatus == GAME_STATUS_OVER) {
      return;
    }

    gameStatus = GAME_STATUS_OVER;
    closeGame();
  }

  public native int newGame();

  private native void closeGame();

  public native int placeChess0(int player, int row, int column);

  /**
   * 获取所有没下棋的地方的得分情况.
   */
  public native ChessMapRating[] getChessMapScores();
}
