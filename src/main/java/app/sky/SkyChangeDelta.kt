package app.sky

/** The delta of SkyModel.changed, under the name its listeners cast it to. */
typealias SkyChangeDelta = Light

/** The whole sky is to be refreshed (the landscape or view changed). */
val SkyChangeDelta.changed: Boolean get() = fullRefresh

/** The sky's brightness, size or offset changed, or its landscape context did. */
val SkyChangeDelta.skyChanged: Boolean get() = brightnessDirty || sizeDirty || offsetDirty || delta != null
