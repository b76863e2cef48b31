/*
 * Holds a static helper for decimal rounding of floats.
 */
package cn.talvizo.psychology.utils;

import java.math.BigDecimal;

public class MathUtils {

    /**
     * Rounds half up to the given number of decimal places, e.g. round(1.25f, 1) gives 1.3.
     */
    public static float round(float value, int places) {
        // Float.toString gives the shortest decimal text, so 2.675f is rounded as 2.675 to 2.68
        // and not from its longer binary value. The result is converted back to float, so it may
        // not be exactly that decimal.
        return new BigDecimal(Float.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
