package app.location.args

/**
 * What the location properties screen changed for a location: whether anything changed and
 * whether it was renamed.
 */
class LocationSettings {
    var locationId: String? = null
    var hasChanges = false
    var nameChanged = false

    var locationChanged: Boolean
        get() = hasChanges
        set(value) {
            hasChanges = value
        }
    var locationRenamed: Boolean
        get() = nameChanged
        set(value) {
            nameChanged = value
        }
}
