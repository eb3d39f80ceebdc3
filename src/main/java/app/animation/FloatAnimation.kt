/*
 * Animates one Float property, seeding the start from its present value and writing each
 * interpolated step back through the wrapper.
 */
package app.animation

import app.core2.PropertyWrapper

class FloatAnimation(private val source: PropertyWrapper<Float>) : Material() {
    /**
     * JvmName stops these setters from clashing on the JVM with the setCurrent and setTarget
     * functions below.
     */
    @set:JvmName("assignCurrent")
    private var current: Float = 0f
        set(value) {
            if (field == value) return
            field = value
        }

    @set:JvmName("assignTarget")
    private var target: Float = 1f
        set(value) {
            if (field == value) return
            field = value
        }

    init {
        setCurrent(source.value)
    }

    // Linear interpolation from current to target, written back to the wrapped property.
    override fun update(progress: Float) {
        // For example, current 0, target 10 and progress 0.25 give 2.5. The target stays 1f unless
        // setTarget is called.
        source.value = current + (target - current) * progress
    }

    fun setTarget(value: Float) {
        target = value
    }

    fun setCurrent(value: Float) {
        current = value
    }
}
