/*
 * Draws the theme's list divider below each RecyclerView child that is currently attached. The
 * divider spans the parent's width inside its left and right padding.
 */
package jp.co.draralor.walknavi.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public DividerItemDecoration(Context context) {
        int[] attrs = new int[]{ android.R.attr.listDivider };
        TypedArray a = context.obtainStyledAttributes(attrs);
        // The divider drawable is read once from android.R.attr.listDivider in the context's theme
        // and reused for every item.
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * Runs before the children are drawn, so each divider sits beneath the item views. No item
     * offsets are added here.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The divider starts just past the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            final int top = view.getBottom() + lp.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
    }
}
