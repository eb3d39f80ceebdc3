package landscape

/**
 * The organizer's answer: the landscape picked and how the organizer was left.
 */
class LandscapeSelection(
    @JvmField var selectedLandscapeId: String?,
    @JvmField var categoryId: String?
) {
    @JvmField
    var resultCode = 0
    @JvmField
    var modified = false
    @JvmField
    var landscapeName: String? = null
    @JvmField
    var unlocked = false
    @JvmField
    var galleryAndCameraButtonsDiscovery = false
    @JvmField
    var selectToGeoLocation = false
    @JvmField
    var surpriseId: String? = null
}
