/*
 * Thin wrappers over Toast.makeText that show a message at once, short or long, from a string
 * resource id or from text. showMessage uses the short duration and showError the long one.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showShortRes(Context context, int resId) {
        // resId must name a string resource, or makeText throws Resources.NotFoundException.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortText(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongRes(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showLongText(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, CharSequence text) {
        showShortText(context, text);
    }

    public static void showError(Context context, CharSequence text) {
        showLongText(context, text);
    }
}
