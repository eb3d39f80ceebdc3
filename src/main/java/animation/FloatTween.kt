package animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

/**
 * Moves a property of a target from its current value to a target value, in the time given by
 * setDuration(), on the calling thread's looper. Long and Int properties keep their type.
 */
class FloatTween private constructor(
    private val target: Any?,
    private val property: PropertyAccessor<Any?, Any?>
) : Animation() {
    private var duration = 300L
    private var interpolator: TimeInterpolator = LinearInterpolator2()
    private var targetValue: Number = 0f
    private var animator: ValueAnimator? = null

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun setDuration(ms: Int) {
        duration = ms.toLong()
    }

    fun setInterpolator(interpolator: TimeInterpolator) {
        this.interpolator = interpolator
    }

    fun setTargetValue(value: Number) {
        targetValue = value
    }

    fun setTarget(value: Float) {
        targetValue = value
    }

    override fun start() {
        cancel()
        val startValue = property.get(target) as Number
        val evaluator: TypeEvaluator<Any?>? = when (startValue) {
            is Long -> LongEvaluator() as TypeEvaluator<Any?>
            is Int -> IntEvaluator() as TypeEvaluator<Any?>
            else -> null
        }
        val end = targetValue
        val a = ValueAnimator.ofFloat(0f, 1f)
        a.duration = duration
        a.interpolator = android.animation.TimeInterpolator { interpolator.getInterpolation(it) }
        a.addUpdateListener {
            val f = it.animatedValue as Float
            val v: Any? = evaluator?.evaluate(f, startValue, end)
                ?: (startValue.toFloat() + f * (end.toFloat() - startValue.toFloat()))
            property.set(target, v)
        }
        a.addListener(object : AnimatorListenerAdapter() {
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                listeners.toList().forEach { it.onAnimationCancel(this@FloatTween) }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (animator === animation) animator = null
                if (!cancelled) listeners.toList().forEach { it.onAnimationEnd(this@FloatTween) }
            }
        })
        animator = a
        listeners.toList().forEach { it.onAnimationStart(this) }
        a.start()
    }

    override fun cancel() {
        val a = animator ?: return
        animator = null
        a.cancel()
    }

    override fun isRunning(): Boolean = animator != null

    fun stop() = cancel()

    /** The listener hears of the end, and of a stop as a skipped end. */
    fun addListener(listener: TweenListener) {
        addListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) = listener.onAnimationEnd(TweenEvent(this@FloatTween, false))

            override fun onAnimationCancel(animation: Animation) = listener.onAnimationEnd(TweenEvent(this@FloatTween, true))
        })
    }

    fun dispose() {
        cancel()
        listeners.clear()
    }

    companion object {
        @JvmStatic
        fun <T> create(target: T, property: PropertyAccessor<T, *>): FloatTween {
            @Suppress("UNCHECKED_CAST")
            return FloatTween(target, property as PropertyAccessor<Any?, Any?>)
        }
    }
}
