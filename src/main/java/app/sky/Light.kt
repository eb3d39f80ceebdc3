package app.sky

import landscape.LandscapeContextDelta

/** What changed in a SkyModel since its last change event; the delta of SkyModel.changed. */
class Light {
    @JvmField
    var delta: LandscapeContextDelta? = null
    @JvmField
    var fullRefresh = false
    @JvmField
    var brightnessDirty = false
    @JvmField
    var sizeDirty = false
    @JvmField
    var offsetDirty = false

    fun setOffsetDirty(value: Boolean) {
        offsetDirty = value
    }
}
