package locationresources

import yo.app.R

/** View ids of the location activities. */
object ActivityIds {
    @JvmField
    val locationPickerContainer = R.id.location_picker_container

    @JvmField
    val locationPropertiesContainer = R.id.location_properties_container
}
