package app.sky

import yo.lib.mp.model.location.moment.MomentModelDelta

/**
 * A change of the sky as the sun and the moon read it: all on a full refresh, the moment's delta
 * when the time or the sky positions moved, weather when the weather or the brightness changed.
 */
class SkyChange(change: Light) {
    val all: Boolean
    val moment: MomentModelDelta?
    val weather: Boolean

    init {
        val delta = change.delta
        all = change.fullRefresh || change.sizeDirty || delta != null && delta.all
        val mm = delta?.momentModelDelta
        moment = if (mm != null && (mm.all || mm.moment || mm.astro || mm.location != null) || delta != null && delta.timeChanged) mm ?: MomentModelDelta() else null
        weather = change.brightnessDirty || delta != null && delta.weather || mm != null && mm.weather
    }
}
