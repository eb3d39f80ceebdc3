package weather.settings

/**
 * A weather provider offered in the provider lists: its id, display name and description.
 */
class ProviderEntry {
    @JvmField
    var providerId: String = ""
    @JvmField
    var name: String = ""
    @JvmField
    var description: String? = null
    @JvmField
    var station: Any? = null

    var id: String
        get() = providerId
        set(value) {
            providerId = value
        }
}
