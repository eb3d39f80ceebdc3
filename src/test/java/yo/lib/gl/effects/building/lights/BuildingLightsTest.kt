/*
 * Checks under Robolectric that BuildingLights lights a share of a building's rooms, not of its
 * windows, at a fixed winter evening. DateTimeUtil's override fixes the clock at 21:00 on 15
 * December. The test builds a five-room window sheet and gives the lights a location with a time
 * zone. Setting a moment then makes the lights recount, and the count is read from roomLitCount.
 */
package yo.lib.gl.effects.building.lights

import app.core2.AppContext
import app.time.DateTimeUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class BuildingLightsTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * At 21:00 on a winter evening a dwelling lights 40% of its rooms: 2 of 5 rooms, however many
     * windows each room holds.
     */
    @Test
    fun eveningLightsAShareOfTheRoomsNotOfTheWindows() {
        AppContext.application = RuntimeEnvironment.getApplication()
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2026, 12, 15, 21, 0))
        val lights = BuildingLights(20)
        val sheet = lights.windowSheet
        for (room in 0 until 5) {
            for (window in 0 until 4) {
                // Each room gets four windows placed 10 units apart in x, and rooms are stacked 20
                // units apart in y. Incrementing currentRoomCount afterwards closes the room, so
                // the next four windows belong to the next room.
                sheet.addWindow(0xffcc66, 10f * window, 20f * room, 8f, 16f)
            }
            sheet.currentRoomCount++
        }
        // The location supplies latitude, longitude and a time zone, which place the fixed 21:00
        // in the evening.
        lights.setLocationInfo(LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2640729","name":"Oxford","path":"Europe/UK","latitude":51.75,"longitude":-1.25,"elevation":70,"e_time_zone":"0"}"""
        ))))
        // Assigning a moment makes the lights evaluate the current time and choose which rooms are
        // lit.
        lights.moment = Moment()

        // 40% of 5 rooms gives 2. Counting windows instead would light 8 of the 20.
        assertEquals(2, sheet.roomLitCount)
        lights.dispose()
    }
}
