package yo.lib.mp.model.location

import app.time.DateTimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonHelper

@RunWith(RobolectricTestRunner::class)
class ServerLocationInfoTest {
    /** A place whose server info has no season map takes its hemisphere's default one. */
    @Test
    fun aNorthernPlaceWithoutASeasonMapIsInWinterInDecember() {
        val info = ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"3094802","name":"Krakow","path":"Europe/Poland","latitude":50.06,"longitude":19.94,"e_time_zone":"1"}"""))
        val seasons = checkNotNull(info.getSeasonMap())
        assertEquals("winter", seasons.sequence[seasons.findSeasonIndex(DateTimeUtil.parseDate("2026-12-15"))].seasonId)
    }

    /** South of the equator the default season map runs the other way round: July is winter. */
    @Test
    fun aSouthernPlaceWithoutASeasonMapIsInWinterInJuly() {
        val info = ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2147714","name":"Sydney","path":"Oceania/Australia","latitude":-33.87,"longitude":151.21,"e_time_zone":"10"}"""))
        val seasons = checkNotNull(info.getSeasonMap())
        assertEquals("winter", seasons.sequence[seasons.findSeasonIndex(DateTimeUtil.parseDate("2026-07-15"))].seasonId)
    }

    /** Traffic keeps to the left in the UK, so a place there reports the left-hand side, 1. */
    @Test
    fun aPlaceInTheUkDrivesOnTheLeft() {
        val info = LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2640729","name":"Oxford","path":"2635167/6269131/2640729","latitude":51.75,"longitude":-1.26,"e_time_zone":"1"}""")))
        assertEquals(1, info.trafficSide)
    }

    /** A request for a location id drops the "gn " prefix and stores the bare id. */
    @Test
    fun aRequestForAnIdWithTheGnPrefixStoresTheBareId() {
        assertEquals("2640729", ServerLocationInfoRequest("gn 2640729").id)
    }

    /** The home marker is not a server id, so a request cannot be made from it. */
    @Test
    fun aRequestCannotBeMadeForTheHomeMarker() {
        assertThrows(RuntimeException::class.java) { ServerLocationInfoRequest("#home") }
    }
}
