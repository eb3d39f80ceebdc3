package animation

import app.core2.nowMillis
import app.time.DelayTimer

/**
 * Moves a property of a target from its current value to a target value, in the time given by
 * setDuration(), a step a frame (16 ms) on the thread that starts it (the GL thread has no looper
 * for Android's animators). Long and Int properties keep their type.
 */
class FloatTween private constructor(
    private val target: Any?,
    private val property: PropertyAccessor<Any?, Any?>
) : Animation() {
    private var duration = 300L
    private var interpolator: TimeInterpolator = LinearInterpolator2()
    private var targetValue: Number = 0f
    private var timer: DelayTimer? = null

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
        val startTime = nowMillis()
        val timer = DelayTimer(16)
        timer.changeEvent.add {
            val f = if (duration <= 0) 1f else minOf(1f, (nowMillis() - startTime).toFloat() / duration)
            val p = interpolator.getInterpolation(f)
            val v: Any? = evaluator?.evaluate(p, startValue, end)
                ?: (startValue.toFloat() + p * (end.toFloat() - startValue.toFloat()))
            property.set(target, v)
            if (f >= 1f) {
                timer.stop()
                if (this.timer === timer) this.timer = null
                listeners.toList().forEach { it.onAnimationEnd(this) }
            }
        }
        this.timer = timer
        listeners.toList().forEach { it.onAnimationStart(this) }
        timer.start()
    }

    override fun cancel() {
        val t = timer ?: return
        timer = null
        t.stop()
        listeners.toList().forEach { it.onAnimationCancel(this) }
    }

    override fun isRunning(): Boolean = timer != null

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
