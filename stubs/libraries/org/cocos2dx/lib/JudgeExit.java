// Stand-in for the cocos2d-x Java library (org.cocos2dx.lib), written for this app; holds only what the app calls.
// No JS and no GL scene runs: the game's side is played by whoever drives the app (e.g. a test).
package org.cocos2dx.lib;

/**
 * Flags shared by the screens: whether a training/game screen is showing (isExit), whether the
 * game is in front, and whether the game ended normally.
 */
public class JudgeExit {
    private static volatile boolean isExit = false;
    private static volatile boolean isGameFront = false;
    private static volatile boolean isNormalExit = false;

    public static void setIsExit(boolean exit) {
        isExit = exit;
    }

    public static boolean isIsExit() {
        return isExit;
    }

    public static void setIsGameFront(boolean gameFront) {
        isGameFront = gameFront;
    }

    public static boolean isIsGameFront() {
        return isGameFront;
    }

    public static void setIsNormalExit(boolean normalExit) {
        isNormalExit = normalExit;
    }

    public static boolean isIsNormalExit() {
        return isNormalExit;
    }
}
