/*
 * Hears how a tween ended; the skipped flag of TweenEvent tells a stop apart from a reached
 * target.
 */
package animation

interface TweenListener {
    fun onAnimationEnd(animation: TweenEvent)
}
