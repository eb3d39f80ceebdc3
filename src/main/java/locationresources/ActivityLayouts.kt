/*
 * Exposes the two location activities' layout resource ids as static fields for Java callers.
 */
package locationresources

import yo.app.R

/** Layouts of the location activities. */
object ActivityLayouts {
    @JvmField
    val locationPickerActivity = R.layout.location_picker_activity

    @JvmField
    val locationPropertiesActivity = R.layout.location_properties_activity
}
