/*
 * A LinearLayoutManager whose smooth scroll takes about the same time however far it goes.
 * smoothScrollToPosition estimates the pixel distance to the target from the first visible child's
 * height, split by itemsPerHeight. It passes that distance and the fixed duration to an inner
 * LinearSmoothScroller. The scroller then times each step by its share of the estimated distance.
 */
package jp.co.draralor.walknavi.ui;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollingLayoutManager extends LinearLayoutManager {
    private int duration;
    /**
     * How many items fit in the first child's height. It must be nonzero, since it divides that
     * height.
     */
    private int itemsPerHeight = 1;

    public ScrollingLayoutManager(final Context context, int duration, int itemsPerHeight) {
        super(context);
        this.duration = duration;
        this.itemsPerHeight = itemsPerHeight;
    }

    private class SmoothScroller extends LinearSmoothScroller {
        private final float distanceInPixels;
        private final float duration;

        private SmoothScroller(Context context, int distanceInPixels, int duration) {
            super(context);
            this.distanceInPixels = distanceInPixels;
            this.duration = duration;
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            // Time grows in proportion to dx over the total estimate. Example: duration 300 and
            // distance 600 give 100 ms for a 200 px step, so the whole estimated distance takes
            // about 300 ms.
            float proportion = (float)dx / distanceInPixels;
            return (int)(duration * proportion);
        }

        @Override
        public PointF computeScrollVectorForPosition(int i) {
            return ScrollingLayoutManager.this.computeScrollVectorForPosition(i);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Expects at least one attached child, because its height and position set the scale.
        View firstVisibleItem = recyclerView.getChildAt(0);
        // 縦スクロール
        int itemHeight = firstVisibleItem.getHeight() / itemsPerHeight;
        int visiblePosition = recyclerView.getChildAdapterPosition(firstVisibleItem);
        // Example: first child 200 px tall with itemsPerHeight 2 gives 100 px per item. Going from
        // position 3 to 8 then estimates 500 px.
        int distance = Math.abs((visiblePosition - position) * itemHeight);

        if (distance == 0) {
            // When the target is the first visible item, the distance is how far that item is
            // offset from the top.
            distance = (int) Math.abs(firstVisibleItem.getY());
        }

        SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext(), distance, duration);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
