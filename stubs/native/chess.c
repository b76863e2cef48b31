/*
 * Plain stand-in for the engine library libmood-regulation.so, written for this app.
 * Gomoku part: the natives of mind.game.chess.AI on an 11x11 board (0 player/black, 1 AI/white,
 * 2 empty, board[row][column] as AI.placeChess passes them).
 *   newGame          clears the board, the player (0) moves first; returns 0
 *   placeChess0      -2 rejected (game not running, bad side, off the board, occupied cell),
 *                    0 player has five in a row, 1 AI has five, 2 board full, -1 otherwise
 *   closeGame        ends the game; later moves are rejected
 *   getChessMapScores one ChessMapRating (x row, y column, score, role) per empty cell, rated for
 *                    the side to move (role: 1 AI, 0 player); empty when the game is not running.
 * Rating rule: for each of the four lines through the cell, the run of the side's stones the
 * stone would join and how many of its two ends are open give a value (five 100000, four
 * 10000/1000, three 1000/100, two 100/10, one 10/1, open/half-open; nothing when both ends are
 * blocked). score = own lines + 9/10 of the opponent's lines (blocking) + closeness to the centre.
 */
#include "engine.h"

#include <stdlib.h>

#define N 11

static pthread_mutex_t chess_mx = PTHREAD_MUTEX_INITIALIZER;
static int board[N][N], running, to_move;
static const int dirs[4][2] = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};

static int inside(int r, int c) { return r >= 0 && r < N && c >= 0 && c < N; }

/* run length through (r,c) in direction d for side s, counting (r,c) as s; open ends in *open */
static int run(int r, int c, int d, int s, int *open)
{
    int n = 1, k, sign;
    *open = 0;
    for (sign = -1; sign <= 1; sign += 2) {
        for (k = 1; inside(r + sign * k * dirs[d][0], c + sign * k * dirs[d][1]) &&
                    board[r + sign * k * dirs[d][0]][c + sign * k * dirs[d][1]] == s; k++)
            n++;
        if (inside(r + sign * k * dirs[d][0], c + sign * k * dirs[d][1]) &&
            board[r + sign * k * dirs[d][0]][c + sign * k * dirs[d][1]] == 2)
            (*open)++;
    }
    return n;
}

static int line_value(int r, int c, int s)
{
    static const int val[5][3] = {{0, 0, 0}, {0, 1, 10}, {0, 10, 100}, {0, 100, 1000}, {0, 1000, 10000}};
    int d, open, n, total = 0;
    for (d = 0; d < 4; d++) {
        n = run(r, c, d, s, &open);
        total += n >= 5 ? 100000 : val[n][open];
    }
    return total;
}

#define AI_FN(name) JNICALL Java_cn_talvizo_psychology_mind_game_chess_AI_##name

JNIEXPORT jint AI_FN(newGame)(JNIEnv *env, jobject thiz)
{
    int r, c;
    (void)env; (void)thiz;
    pthread_mutex_lock(&chess_mx);
    for (r = 0; r < N; r++)
        for (c = 0; c < N; c++) board[r][c] = 2;
    running = 1;
    to_move = 0;
    pthread_mutex_unlock(&chess_mx);
    return 0;
}

JNIEXPORT void AI_FN(closeGame)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&chess_mx);
    running = 0;
    pthread_mutex_unlock(&chess_mx);
}

JNIEXPORT jint AI_FN(placeChess0)(JNIEnv *env, jobject thiz, jint player, jint row, jint col)
{
    int ret = -1, r, c, d, open, empty = 0;
    (void)env; (void)thiz;
    pthread_mutex_lock(&chess_mx);
    if (!running || (player != 0 && player != 1) || !inside(row, col) || board[row][col] != 2) {
        pthread_mutex_unlock(&chess_mx);
        return -2;
    }
    board[row][col] = player;
    to_move = 1 - player;
    for (d = 0; d < 4; d++)
        if (run(row, col, d, player, &open) >= 5) ret = player;
    for (r = 0; r < N; r++)
        for (c = 0; c < N; c++) empty += board[r][c] == 2;
    if (ret < 0 && !empty) ret = 2;
    pthread_mutex_unlock(&chess_mx);
    return ret;
}

JNIEXPORT jobjectArray AI_FN(getChessMapScores)(JNIEnv *env, jobject thiz)
{
    int scores[N * N][3], n = 0, r, c, i, role;
    jclass cls;
    jmethodID ctor;
    jobjectArray arr;
    (void)thiz;
    cls = (*env)->FindClass(env, "cn/talvizo/psychology/mind/game/chess/ChessMapRating");
    if (!cls) return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (!ctor) return NULL;
    pthread_mutex_lock(&chess_mx);
    role = to_move;
    for (r = 0; running && r < N; r++)
        for (c = 0; c < N; c++) {
            int centre = 5 - (abs(r - 5) > abs(c - 5) ? abs(r - 5) : abs(c - 5));
            if (board[r][c] != 2) continue;
            scores[n][0] = r;
            scores[n][1] = c;
            scores[n++][2] = line_value(r, c, role) + line_value(r, c, 1 - role) * 9 / 10 + centre;
        }
    pthread_mutex_unlock(&chess_mx);
    arr = (*env)->NewObjectArray(env, n, cls, NULL);
    for (i = 0; arr && i < n; i++) {
        jobject o = (*env)->NewObject(env, cls, ctor);
        if (!o) break;
        jset_int(env, o, "x", scores[i][0]);
        jset_int(env, o, "y", scores[i][1]);
        jset_int(env, o, "score", scores[i][2]);
        jset_int(env, o, "role", role);
        (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return arr;
}
