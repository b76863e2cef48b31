// Stand-in for the cocos2d-x Java library (org.cocos2dx.lib), written for this app; holds only what the app calls.
// No JS and no GL scene runs: the game's side is played by whoever drives the app (e.g. a test).
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The way into the game's JS. With no JS engine, every string given to evalString is kept, in
 * order, for whoever plays the game's side to read and clear.
 */
public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> evaluated = new ArrayList<>();

    /**
     * Returns 1 once the string is kept.
     */
    public static int evalString(String value) {
        synchronized (evaluated) {
            // Only records the string; cocos2d-x's evalString is native and runs it in the JS
            // engine.
            return evaluated.add(value) ? 1 : 0;
        }
    }

    /**
     * A copy of the strings kept so far, oldest first.
     */
    public static List<String> getEvaluatedStrings() {
        synchronized (evaluated) {
            return new ArrayList<>(evaluated);
        }
    }

    public static void clearEvaluatedStrings() {
        synchronized (evaluated) {
            evaluated.clear();
        }
    }
}
