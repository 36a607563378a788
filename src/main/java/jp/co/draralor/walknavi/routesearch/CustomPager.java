/*
 * A ViewPager whose paging can be switched off or confined by type. With paging disabled, both
 * touch hooks return false, so the pager neither intercepts nor consumes touches. In map paging, a
 * press that starts inside the vertical band set by setBoundaries is left unconsumed, so the pager
 * does not drag from there.
 */
package jp.co.draralor.walknavi.routesearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomPager extends ViewPager {

    public static final int NORMAL_PAGING = 0;
    public static final int MAP_PAGING = 1;
    public static final int DISABLE_PAGING = -1;

    private int pagingType = NORMAL_PAGING;
    private boolean pagingEnabled = true;

    private int topBoundary;
    private int bottomBoundary;

    public CustomPager(Context context) {
        super(context);
    }

    public CustomPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBoundaries(int top, int bottom) {
        // Top and bottom are in the pager's own coordinates; bottom uses its current height, so call this after layout.
        // Example: getHeight() 800 and bottom 50 give 750.
        topBoundary    = top;
        bottomBoundary = getHeight() - bottom;
    }

    public void setPagingType(int pagingType) {
        this.pagingType   = pagingType;
        // Any type of zero or more enables paging: MAP_PAGING gives true and DISABLE_PAGING gives
        // false.
        this.pagingEnabled = pagingType >= NORMAL_PAGING;
    }

    private boolean pagerTouchEvent(MotionEvent event) {
        if (pagingType == MAP_PAGING) {
            int position = (int)event.getY();
            // Bounds are exclusive: with top 100 and bottom 750, y 400 is inside, while y 100 or y
            // 750 is not.
            boolean inside = topBoundary < position && position < bottomBoundary;
            if (MotionEvent.ACTION_DOWN == event.getActionMasked() && inside) { // cancel root touch event handler.
                return false;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && pagerTouchEvent(event);
    }
}
