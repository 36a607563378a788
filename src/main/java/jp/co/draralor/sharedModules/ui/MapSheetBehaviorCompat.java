/*
 * Keeps a map controls view sitting just above a bottom sheet by updating its bottom margin as the
 * sheet slides, and passes sheet state changes on to a Callback. The constructor picks peek or
 * non-peek mode from peekHeight. onSlide drops offsets outside that mode's range and turns the
 * rest into a margin through normalizeMargin. The first time the sheet expands, the margin is set
 * to the full sheet height and onFirstExpanded fires; later expansions fire onExpanded instead.
 */
package jp.co.draralor.sharedModules.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class MapSheetBehaviorCompat extends BottomSheetBehavior.BottomSheetCallback {

    private static final int PEEK = 1;
    private static final int NON_PEEK = 2;

    private boolean isFirstAppearance = true;

    private int transitionType;
    private int peekHeight;
    private int bottomPadding;

    private View mapControlsView;
    private ViewGroup.MarginLayoutParams mapControlsParams;

    private Callback callback;

    public MapSheetBehaviorCompat(@NonNull View mapControlsView, int peekHeight, int bottomPadding, @NonNull Callback callback) {
        this.mapControlsView = mapControlsView;
        this.peekHeight = peekHeight;
        this.bottomPadding = bottomPadding;
        this.callback = callback;

        // Peek mode accepts slide offsets from 0 to 1, and non-peek mode accepts offsets from -1
        // to 0; a peekHeight of 0 or less means non-peek.
        transitionType = peekHeight > 0 ? PEEK : NON_PEEK;

        // The view's layout params are kept and changed in place by setMargin, so they must be
        // MarginLayoutParams.
        mapControlsParams = (ViewGroup.MarginLayoutParams) mapControlsView.getLayoutParams();
    }

    @Override
    public void onSlide(@NonNull View view, float offset) {
        if (transitionType == PEEK && (offset < 0f || 1f < offset)) {
            return;
        }
        if (transitionType == NON_PEEK && (offset < -1f || 0f < offset)) {
            return;
        }

        // The peek height plus the padding is the smallest margin, used at the bottom of the
        // mode's offset range.
        int mapControlsMargin = normalizeMargin(offset, view.getHeight(), peekHeight + bottomPadding);
        setMargin(mapControlsMargin);
    }

    @Override
    public void onStateChanged(@NonNull View view, int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_DRAGGING:
                callback.onDragging();
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                if (isFirstAppearance) {
                    // The margin is set to the full sheet height, the same value normalizeMargin
                    // gives at the top of the range.
                    setMargin(view.getHeight());
                    callback.onFirstExpanded();
                    isFirstAppearance = false;
                } else {
                    callback.onExpanded();
                }
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                callback.onCollapsed();
                break;
            case BottomSheetBehavior.STATE_HIDDEN:
                callback.onHidden();
                // Other states, such as settling, are ignored.
                break;
        }
    }

    private void setMargin(int margin) {
        mapControlsParams.bottomMargin = margin;
        mapControlsView.setLayoutParams(mapControlsParams);
    }

    private int normalizeMargin(float offset, int sheetHeight, int peekHeight) {
        // A NaN offset puts the controls at the full sheet height.
        if (Float.isNaN(offset)) {
            return sheetHeight;
        }

        // Without a peek, offsets are shifted up by 1, e.g. -0.25 becomes 0.75. With peek 100 plus
        // padding 20, a 600 px sheet and offset 0.5, the margin is 120 + 480 × 0.5 = 360.
        float normalizedOffset = transitionType == PEEK
                ? offset
                : 1f + offset;

        return (int) (peekHeight + (sheetHeight - peekHeight) * normalizedOffset);
    }

    public interface Callback {
        void onDragging();
        void onFirstExpanded();
        void onExpanded();
        void onCollapsed();
        void onHidden();
    }
}
