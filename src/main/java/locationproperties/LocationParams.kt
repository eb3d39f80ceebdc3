/*
 * Carries the starting location id and home flag into onViewCreated.
 */
package locationproperties

class LocationParams {
    var home = false
    lateinit var locationId: String
}
