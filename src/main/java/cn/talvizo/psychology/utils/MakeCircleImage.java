/*
 * Converts a Drawable to a round BitmapDrawable: it renders the drawable centred into a square
 * ARGB bitmap, then hands that bitmap to CircleTransfrom, which clips it to a circle and recycles
 * the square.
 */
package cn.talvizo.psychology.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Turns any drawable into a round one: the drawable is rendered into a square bitmap of its shorter
 * side and clipped to the inscribed circle by CircleTransfrom.
 */
public class MakeCircleImage {

    public static Drawable toCircleDrawable(Drawable drawable) {
        // Drawables without an intrinsic size report -1, and their current bounds are used in that
        // case.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : drawable.getBounds().width();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : drawable.getBounds().height();
        int size = Math.min(width, height);
        // When neither the intrinsic size nor the bounds give a positive size, the drawable comes
        // back unchanged.
        if (size <= 0) {
            return drawable;
        }

        Bitmap source = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas sourceCanvas = new Canvas(source);
        // Centre the drawable on the square, cutting off the longer side equally on both ends.
        int left = (size - width) / 2;
        // For a 200x100 drawable, size is 100, left is -50 and top is 0, so the drawable spans -50
        // to 150 and the bitmap keeps its middle 100 columns.
        int top = (size - height) / 2;
        // The caller's bounds are saved and put back, because setBounds changes the drawable that
        // was passed in.
        android.graphics.Rect oldBounds = new android.graphics.Rect(drawable.getBounds());
        drawable.setBounds(left, top, left + width, top + height);
        drawable.draw(sourceCanvas);
        drawable.setBounds(oldBounds);

        // The square is already full size, so CircleTransfrom crops nothing and recycles source
        // after drawing it. The result takes the density of the system resources.
        return new BitmapDrawable(Resources.getSystem(), new CircleTransfrom().transform(source));
    }
}
