package model

/**
 * Holds a label with its enabled state, a duration in milliseconds and a scale.
 */
class LabeledValue(
    var label: String,
    var enabled: Boolean,
    val durationMs: Long,
    val scale: Float
) {
    // The names the radar timeline uses: the place on the axis (0..1), the time, and whether it
    // is the selected (current) one.
    val position: Float
        get() = scale
    val time: Long
        get() = durationMs
    var selected: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

}
