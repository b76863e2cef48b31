/*
 * Draws a divider after every RecyclerView item using the theme's listDivider drawable, and
 * reserves room for it in each item's offsets. Orientation is read from the LinearLayoutManager on
 * each call. Vertical lists get a horizontal line below each child; horizontal lists get a
 * vertical bar to each child's right.
 */
package cn.talvizo.psychology.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 现在的Android App很多都是使用RecyclerView来代替ListView，RecyclerView虽然没有提供分隔线，但是它的ItemDecoration可以实现我们想要的分隔线，有点类似ListView的divider属性。
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Theme attribute read once in the constructor; index 0 of the resulting TypedArray holds the
     * divider.
     */
    private static final int[] attrs = new int[]{android.R.attr.listDivider};
    private Drawable divider;

    public DividerDecoration(Context context) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs);
        divider = typedArray.getDrawable(0);
        // The TypedArray is recycled as soon as the drawable has been taken from it.
        typedArray.recycle();
    }

    /**
     * A layout manager of any other type fails the cast and is rethrown as IllegalStateException.
     */
    private int getOrientation(RecyclerView parent) {
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } catch (ClassCastException e) {
            throw new IllegalStateException("DividerDecoration can only be used with a LinearLayoutManager.", e);

        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {

            // Only the bottom offset grows, by the drawable's intrinsic height, giving each item
            // room for one line beneath it; horizontal lists grow the right offset by the
            // intrinsic width instead.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // A vertical list stacks rows, so the separators between them are horizontal lines, which
        // is why the vertical case calls drawHorizontal.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    /**
     * Each bar spans the padded height; its left edge is the child's right edge plus right margin,
     * clamped into the padding, and its right edge stops at the right padding.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int dividerLeft = Math.max(left, child.getRight() + params.rightMargin);
            final int dividerRight = Math.min(right, dividerLeft + divider.getIntrinsicHeight());

            divider.setBounds(dividerLeft, top, dividerRight, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For example, a child ending at 200 with a 10 pixel margin and a 2 pixel drawable
            // gets a line from 210 to 212, clamped inside the vertical padding.
            final int dividerTop = Math.max(top, child.getBottom() + params.bottomMargin);
            final int dividerBottom = Math.min(bottom, dividerTop + divider.getIntrinsicHeight());

            divider.setBounds(left, dividerTop, right, dividerBottom);
            divider.draw(c);
        }
    }
}
