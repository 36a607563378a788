/*
 * Keeps a map-controls view's bottom margin in step with a sliding bottom sheet, and passes sheet
 * state changes on to a Callback. onSlide turns the slide offset into a margin through
 * normalizeMargin and setMargin. It uses the 0..1 offset range when a peek height is set and the
 * -1..0 range otherwise. onStateChanged pins the margin to the full sheet height on the first
 * expansion only.
 */
package jp.co.draralor.walknavi.ui

import android.view.View
import android.view.ViewGroup
import androidx.annotation.FloatRange
import com.google.android.material.bottomsheet.BottomSheetBehavior

class MapSheetBehavior(
    val mapControlsView: View,
    val peekHeight: Int = 0,
    val bottomPadding: Int = 0,
    val callback: Callback
) : BottomSheetBehavior.BottomSheetCallback() {
    interface Callback {
        /**
         * シートのステートが「ドラッグ中」になったとき
         */
        fun onDragging()

        /**
         * シートのステートが「エキスパンド」になったとき
         */
        fun onExpanded()

        /**
         * シートのステートが「エキスパンド」になり初回のとき
         */
        fun onFirstExpanded()

        /**
         * シートのステートが「コラプス」になったとき
         */
        fun onCollapsed()

        /**
         * シートのステートが「HIDDEN」になったとき
         */
        fun onHidden()
    }

    /**
     * A positive peekHeight selects PEEK; zero or a negative value falls to NON_PEEK.
     */
    private val transitionType = if (peekHeight > 0) PEEK else NON_PEEK
    private var isFirstAppearance = true
    /**
     * Cast once at construction, so the view must already carry MarginLayoutParams or constructing
     * this callback throws.
     */
    val mapControlsParams: ViewGroup.MarginLayoutParams =
        mapControlsView.layoutParams as ViewGroup.MarginLayoutParams

    override fun onSlide(bottomSheet: View, @FloatRange(from = -1.0, to = 1.0) slideOffset: Float) {
        if (transitionType == PEEK && slideOffset in 0.0f..1.0f) {
            setMargin(normalizeMargin(slideOffset, bottomSheet.height, peekHeight + bottomPadding))
        } else if (transitionType == NON_PEEK && slideOffset in -1.0f..0.0f) {
            setMargin(normalizeMargin(slideOffset, bottomSheet.height, peekHeight + bottomPadding))
        }
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_COLLAPSED -> callback.onCollapsed()
            BottomSheetBehavior.STATE_DRAGGING -> callback.onDragging()
            // isFirstAppearance is never set back to true, so every later expansion only calls
            // onExpanded.
            BottomSheetBehavior.STATE_EXPANDED -> if (isFirstAppearance) {
                setMargin(bottomSheet.height)
                callback.onFirstExpanded()
                isFirstAppearance = false
            } else {
                callback.onExpanded()
            }
            BottomSheetBehavior.STATE_HIDDEN -> callback.onHidden()
            else -> Unit
        }
    }

    private fun setMargin(bottom: Int) {
        val params = mapControlsParams.apply {
            bottomMargin = bottom
        }
        mapControlsView.layoutParams = params
    }

    private fun normalizeMargin(input: Float, normalizedHigh: Int, normalizedLow: Int): Int {
        if (input.isNaN()) {
            return normalizedHigh
        }
        // Offsets in -1..0 are shifted into 0..1 so both modes share one scale. Example: height
        // 600, peek 100 and padding 20 give a low of 120 and a range of 480, so offset 0.5 gives
        // 0.5*480+120 = 360. With no peek, offset -0.5 becomes 0.5 and gives 0.5*580+20 = 310.
        val upBaseInput = if (input in 0.0f..1.0f) input else input + 1
        val range = normalizedHigh - normalizedLow
        return (upBaseInput * range + normalizedLow).toInt()
    }

    companion object {
        private var PEEK = 1
        private var NON_PEEK = 2
    }
}
