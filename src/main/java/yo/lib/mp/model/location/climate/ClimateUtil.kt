/*
 * Translates a season id from one climate's season set into another's. It uses a nested map that
 * is built lazily on first use and is keyed by source climate, then target climate, then season.
 * Only the continental-to-mediterranian and mediterranian-to-continental tables exist.
 */
package yo.lib.mp.model.location.climate

object ClimateUtil {

    private var CONTINENTAL = "continental"
    @JvmField
    var MEDITERRANIAN = "mediterranian"
    @JvmField
    var DEFAULT = CONTINENTAL

    private val reflections by lazy {
      val reflections = HashMap<String, HashMap<String, HashMap<String, String>>>()

      /*
       * seasons reflection
       * if we have "from" map and interest "to" map,
       * from season reflected in to map as {from:{to:[to season], to:[to season]}
       */
      var map: HashMap<String, HashMap<String, String>> = HashMap()
      reflections["continental"] = map

      var seasons: HashMap<String, String> = HashMap()
      map["mediterranian"] = seasons
      // Example: continental autumn and naked both map to mediterranian winter, and mediterranian
      // winter maps to continental naked.
      seasons.put(SeasonMap.SEASON_WINTER, SeasonMap.SEASON_WINTER)
      seasons.put(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SPRING)
      seasons.put(SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_SUMMER)
      seasons.put(SeasonMap.SEASON_AUTUMN, SeasonMap.SEASON_WINTER)
      seasons.put(SeasonMap.SEASON_NAKED, SeasonMap.SEASON_WINTER)

      map = HashMap()
      reflections["mediterranian"] = map
      seasons = HashMap()
      map["continental"] = seasons
      seasons.put(SeasonMap.SEASON_WINTER, SeasonMap.SEASON_NAKED)
      seasons.put(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SPRING)
      seasons.put(SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_SUMMER)
      reflections
    }

    @JvmStatic
    fun reflectSeasonId(fromClimate: String, toClimate: String, seasonId: String): String? {
        // An unknown fromClimate fails on the !! with a NullPointerException, and an unknown
        // toClimate throws the RuntimeException. A season missing from the table, such as
        // mediterranian autumn toward continental, returns null.
        return (reflections[fromClimate]!![toClimate] ?: throw RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId))[seasonId]
    }
}
