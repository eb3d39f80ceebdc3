/*
 * Runs fade-in, fade-out and slide-down animations on one weakly held view, and reports progress
 * through startSignal and finishSignal. showView and hideView use the short fade duration and set
 * animating before they start the animation. Their listeners change visibility only while that
 * flag is set. expand slides the view down from one view height above its place, taking
 * expandDuration. The companion offers a separate 500 ms fade-out that ends with the view GONE and
 * touches no helper state.
 */
package app.display

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import log.Logger
import rs.lib.mp.event.EventSignal
import java.lang.ref.WeakReference

class ViewFadeHelper(view: View) {
    /**
     * Weak reference: once the view is collected, showView, hideView and expand return without
     * animating or signalling.
     */
    private var viewRef = WeakReference(view)
    /**
     * Fade duration in milliseconds for both showView and hideView, despite the name; the slide in
     * expand uses expandDuration instead.
     */
    private var expand = 200L
    private var expandDuration = 300L
    /**
     * Dispatched with a null payload when a fade-in ends, when a fade-out ends while animating is
     * set, and when the slide ends.
     */
    var finishSignal = EventSignal<Any>()


    var startSignal = EventSignal<Any>()
    private var animating = false
    private val subHelpers = ArrayList<ViewFadeHelper>()

    fun showView() {
        val view = viewRef.get() ?: return

        val animation = AnimationUtils.loadAnimation(
            view.context,
            android.R.anim.fade_in
        )
        animation.duration = expand
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (!isAnimating()) return
                view.visibility = View.VISIBLE
                startSignal.dispatch(null)
            }

            override fun onAnimationEnd(animation: Animation) {
                finishSignal.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) = Unit
        })
        // The view stays INVISIBLE until the animation actually starts, so it does not show at
        // full opacity before the fade-in begins.
        view.visibility = View.INVISIBLE
        animating = true
        view.startAnimation(animation)
    }

    fun hideView() {
        val view = viewRef.get() ?: return

        val animation = AnimationUtils.loadAnimation(
            view.context,
            android.R.anim.fade_out
        )
        animation.duration = expand
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) = Unit

            override fun onAnimationEnd(animation: Animation) {
                if (!isAnimating()) return
                view.visibility = View.INVISIBLE
                finishSignal.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) = Unit
        })
        animating = true
        view.startAnimation(animation)
    }

    private fun expandView(view: View) {
        val height = view.height
        // A zero height, for example before layout, leaves no distance to slide; the method logs
        // and returns without dispatching finishSignal.
        if (height == 0) {
            Logger.warn(
                "AnimationHelper::",
                "expandView. Nothing to expand. Height is zero for %s",
                view
            )
            return
        }
        // The slide starts one full height above, so a 120 px tall view gets fromYDelta -120, and
        // ends at its laid-out position.
        val animation = TranslateAnimation(
            /*fromXDelta =*/0f, /*toXDelta =*/0f,
            /*fromYDelta =*/-height.toFloat(), /*toYDelta =*/0f
        )
        animation.duration = expandDuration
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                finishSignal.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        view.startAnimation(animation)
    }

    fun expand() {
        viewRef.get()?.let { view -> expandView(view) }
    }

    fun isAnimating(): Boolean {
        return animating
    }

    fun setExpandDuration(duration: Long) {
        expandDuration = duration
    }

    companion object {
        fun hideView(view: View) = fadeOutAndHide(view)

        fun fadeOutAndHide(view: View) {
            val animation = AnimationUtils.loadAnimation(
                view.context,
                android.R.anim.fade_out
            )
            animation.duration = 500L
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(HideAnimationListener(view))
            view.startAnimation(animation)
        }

        private class HideAnimationListener(private val view: View) : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // GONE rather than INVISIBLE, so the hidden view also stops taking layout space.
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        }
    }
}
