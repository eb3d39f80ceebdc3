package locationresources

import yo.app.R

/** Layouts of the location activities. */
object ActivityLayouts {
    @JvmField
    val locationPickerActivity = R.layout.location_picker_activity
}
