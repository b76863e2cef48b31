/*
 * Keeps four groups of hint views in step with four fixed lists of module codes: views and codes
 * in the same group and position belong together. For each such pair, applyHints asks
 * ResourceUtils whether files are missing and sets the view's visibility from the answer.
 * reapplyHints first hides every view, so any view that has no code is hidden as well.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.view.View;

import cn.talvizo.psychology.utils.download.ResourceUtils;

/**
 * Shows the download (or update) hint on each main-screen tile whose resource files are missing,
 * and hides it once they are there. The views are given in the order of their RunModule codes.
 */
public class HintController {
    // 游戏 1-6: yoga, bee, lotus, color ball, gomoku, shooting
    private static final int[] GAME_CODES = {1, 2, 3, 4, 5, 6};
    // 脑波课程 10-14
    private static final int[] BRAIN_CODES = {10, 11, 12, 13, 14};
    // 脑催眠, 冥想放松, 身体扫描 20-22
    private static final int[] RELAX_CODES = {20, 21, 22};
    // 正念 31-41
    private static final int[] MINDFULNESS_CODES = {31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41};

    /**
     * Four groups of views in constructor order; any single view may be null and is then skipped.
     */
    private final View[][] hints;
    /**
     * Must stay in the same order as hints: games, brain, relax, mindfulness.
     */
    private final int[][] codes = {GAME_CODES, BRAIN_CODES, RELAX_CODES, MINDFULNESS_CODES};

    public HintController(View[] games, View[] brain, View[] relax, View[] mindfulness) {
        hints = new View[][]{games, brain, relax, mindfulness};
    }

    /**
     * Hides every hint and then shows those that still apply.
     */
    public void reapplyHints(Context context) {
        // Hiding comes first because applyHints only touches views that have a code. For example,
        // a seventh game view would otherwise keep whatever visibility it had before.
        hideStaleHints();
        applyHints(context);
    }

    /**
     * Hides every hint, so none from an earlier check stays on screen.
     */
    public void hideStaleHints() {
        for (View[] group : hints) {
            for (View hint : group) {
                if (hint != null) {
                    hint.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the hint of each tile whose resources are missing and hides the others.
     */
    public void applyHints(Context context) {
        for (int g = 0; g < hints.length; g++) {
            // The shorter of the two arrays bounds the loop, so extra views or extra codes are
            // both skipped without error.
            for (int i = 0; i < hints[g].length && i < codes[g].length; i++) {
                View hint = hints[g][i];
                if (hint == null) {
                    continue;
                }
                // Each call asks ResourceUtils afresh, so a file downloaded since the last check
                // makes the hint disappear on the next call.
                boolean missing = !ResourceUtils.getMissingFiles(context, codes[g][i]).isEmpty();
                hint.setVisibility(missing ? View.VISIBLE : View.GONE);
            }
        }
    }
}
