package app.sky

import landscape.LandscapeContextDelta

/**
 * A change of the sky as the rainbow reads it: the landscape's delta (null when only the sky model
 * itself changed), whether the time moved and whether the weather changed.
 */
class ChangeState(change: Light) {
    val delta: LandscapeContextDelta? = change.delta
    val timeChanged: Boolean
    val weatherChanged: Boolean

    init {
        val mm = delta?.momentModelDelta
        timeChanged = delta != null && (delta.timeChanged || delta.all) || mm != null && (mm.moment || mm.all)
        weatherChanged = delta != null && delta.weather || mm != null && mm.weather
    }
}
