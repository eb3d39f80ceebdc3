/*
 * An Animation.Listener that does nothing, so subclasses override only the callbacks they need.
 */
package animation

open class AnimationListenerAdapter : Animation.Listener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationCancel(animation: Animation) {}
}
