package weather.settings

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StationsMapViewModelTest {
    private fun parse(json: String) = StationsMapViewModel.parseStation(Json.parseToJsonElement(json).jsonObject)

    /**
     * A station of the station list becomes a row: personal stations start unchosen, the Aeris
     * prefix leaves the shown name, and a station without a provider is a METAR one.
     */
    @Test
    fun stationRowsFromTheStationList() {
        val pws = parse("""{"id":"PWS_KNYNEWYO12","name":"PWS_KNYNEWYO12","type":"pws","provider":"aeris","distance":2.5,"latitude":40.7,"longitude":-74.0}""")
        assertEquals("KNYNEWYO12", pws.title)
        assertEquals("aeris", pws.providerId)
        assertFalse(pws.selected)
        assertEquals(2.5f, pws.distance)
        assertEquals(40.7, pws.latitude, 0.0)

        val airport = parse("""{"id":"KJFK","name":"New York JFK","type":"metar"}""")
        assertEquals("metar", airport.providerId)
        assertTrue(airport.selected)
        assertEquals("KJFK", airport.summary)
    }

    /** A station named by its own id shows the name alone, without the id repeated under it. */
    @Test
    fun aStationNamedByItsIdHasNoSummary() {
        assertEquals("", parse("""{"id":"PWS_KNYNEWYO12","name":"PWS_KNYNEWYO12","type":"pws"}""").summary)
    }
}
