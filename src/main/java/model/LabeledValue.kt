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

}
