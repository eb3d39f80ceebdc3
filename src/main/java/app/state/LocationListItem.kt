package app.state

/** One row of the location search list: a found place, or the home location. */
class LocationListItem(
    private val locationId: String?,
    @JvmField val name: String,
    @JvmField val region: String = "",
    @JvmField val isHome: Boolean = false
) : StateFlags() {
    fun getLocationId(): String? = locationId

    override fun toString(): String = "$locationId $name"
}
