package animation

/** The end of a tween: skipped when it was stopped before reaching its target. */
class TweenEvent(@JvmField val tween: FloatTween, @JvmField val skipped: Boolean)
