/*
 * Runs 150 ms linear slide animations for two menus. A bottom tab menu rises or sinks while a base
 * view's bottom margin grows or shrinks by the same height, and a top title drops in or lifts out.
 * Each pair of entry points shares one busy flag, set on entry and cleared when its animation
 * ends. A call made while the flag is set is dropped, not queued. The hide paths move y back after
 * the slide and then set the view GONE.
 */
package jp.co.draralor.walknavi.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import kotlin.jvm.JvmStatic

object MenuAnimator {

    /**
     * Shared by show and hide, so a hide requested while a show is running is ignored.
     */
    var animatingTabMenu = false

    var animatingTopMenu = false

    @JvmStatic
    fun show(base: View, menu: View, startPosition: Float) {
        if (animatingTabMenu) return
        animatingTabMenu = true

        // Height mode 0 is UNSPECIFIED, so the menu reports its full content height even before
        // layout. Width is capped at the parent's width, or at 0 when the parent is not a View.
        menu.measure(
            View.MeasureSpec.makeMeasureSpec((menu.parent as? View)?.width ?: 0, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, 0)
        )
        val menuHeight = menu.measuredHeight

        val menuAni = ObjectAnimator.ofFloat(menu, "y", startPosition, startPosition - menuHeight)
        menuAni.interpolator = LinearInterpolator()
        menuAni.duration = 150
        menuAni.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                menu.y += menuHeight.toFloat()
                menu.visibility = View.VISIBLE
            }
        })

        val baseMarginLayoutParams = base.layoutParams as ViewGroup.MarginLayoutParams

        // The margin grows from 0 to the menu height while the menu rises, so a 120 px menu leaves
        // the base with a 120 px bottom margin.
        val marginAni = ValueAnimator.ofInt(0, menuHeight)
        marginAni.interpolator = LinearInterpolator()
        marginAni.duration = 150
        marginAni.addUpdateListener { animator ->
            baseMarginLayoutParams.bottomMargin = animator.animatedValue as Int
            base.layoutParams = baseMarginLayoutParams
        }

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(marginAni, menuAni)
        animatorSet.play(menuAni)
        // The flag is cleared when the whole set ends, after both animators finish.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animatingTabMenu = false
            }
        })
        animatorSet.start()
    }

    @JvmStatic
    fun showFromTop(title: View, titleHeight: Int) {
        if (animatingTopMenu) return
        animatingTopMenu = true

        // The title slides from titleHeight above its current y back down to that y, so it ends
        // where it was laid out.
        val startY = title.y
        val ani = ObjectAnimator.ofFloat(title, "y", startY - titleHeight, startY)
        ani.interpolator = LinearInterpolator()
        ani.duration = 150
        ani.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                title.visibility = View.VISIBLE
                title.y -= titleHeight.toFloat()
            }

            override fun onAnimationEnd(animation: Animator) {
                animatingTopMenu = false
            }
        })
        val animatorSet = AnimatorSet()
        animatorSet.play(ani)
        animatorSet.start()
    }

    @JvmStatic
    fun hide(base: View, menu: View) {
        if (animatingTabMenu) return
        animatingTabMenu = true

        val marginLayoutParams = base.layoutParams as ViewGroup.MarginLayoutParams

        // The margin shrinks from whatever value is set now rather than from a measured height, so
        // it undoes the margin that show left.
        val marginAni = ValueAnimator.ofInt(marginLayoutParams.bottomMargin, 0)
        marginAni.interpolator = LinearInterpolator()
        marginAni.duration = 150
        marginAni.addUpdateListener { animator ->
            marginLayoutParams.bottomMargin = animator.animatedValue as Int
            base.layoutParams = marginLayoutParams
        }

        val startY = menu.height
        // With a single value, the animator starts from the menu's current y and moves the menu
        // down by its own height.
        val menuAni = ObjectAnimator.ofFloat(menu, "y", menu.y + startY)
        menuAni.interpolator = LinearInterpolator()
        menuAni.duration = 150
        menuAni.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Moving y back up before GONE returns the view to its original position for the
                // next show.
                menu.y -= startY.toFloat()
                menu.visibility = View.GONE
            }
        })

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(marginAni, menuAni)
        animatorSet.play(menuAni)
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animatingTabMenu = false
            }
        })
        animatorSet.start()
    }

    @JvmStatic
    fun hideToTop(title: View) {
        if (animatingTopMenu) return
        animatingTopMenu = true

        val titleHeight = title.height
        val ani = ObjectAnimator.ofFloat(title, "y", title.y - titleHeight)
        ani.interpolator = LinearInterpolator()
        ani.duration = 150
        ani.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Undoing the offset before GONE restores the original y, which showFromTop later
                // reads as its end point.
                title.y += titleHeight.toFloat()
                title.visibility = View.GONE
                animatingTopMenu = false
            }
        })
        val animatorSet = AnimatorSet()
        animatorSet.play(ani)
        animatorSet.start()
    }
}
