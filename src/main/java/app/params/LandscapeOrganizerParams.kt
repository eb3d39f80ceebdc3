package app.params

import yo.lib.mp.model.location.LocationInfo

/**
 * What the organizer was opened for: the landscape selected now, the location it is chosen for
 * and the modes that limit what can be done.
 */
class LandscapeOrganizerParams {
    var landscapeId: String? = null
    var selectedCategoryId: String? = null
    var locationInfo: LocationInfo? = null
    var showDiscovery = false
    var readOnly = false
    var isPreview = false
    @JvmField
    var isUnlimited = false
    var thumbnailBase: String? = null
    var thumbnailSuffix: String? = null

    val selectedId: String?
        get() = landscapeId

    fun getSelectedLandscapeId(): String? = landscapeId
}
