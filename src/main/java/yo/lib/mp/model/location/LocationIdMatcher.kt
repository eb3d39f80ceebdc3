/*
 * Predicate matching only strings equal to the given location id.
 */
package yo.lib.mp.model.location

internal class LocationIdMatcher(private val locationId: String) : (String) -> Boolean {

    override fun invoke(it: String): Boolean {
        return it == this.locationId
    }
}
