package yo.lib.mp.model.location.moment

import app.core2.AppContext
import app.time.DateTimeUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class MomentDayTest {
    /** J38: the landscape's weekend (its window lights, the horses' names) is Saturday and Sunday. */
    @Test
    fun theWeekendIsSaturdayAndSunday() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val location = Location(YoModel.locationManager, "test")
        location.info = LocationInfo(ServerLocationInfo(JsonHelper.parseObject("""{"id":"2640729","name":"Oxford","path":"Europe/UK","latitude":51.75,"longitude":-1.25,"e_time_zone":"0"}""")))
        // Friday 3 to Monday 6 April 2026.
        val weekend = (3..6).map {
            val model = MomentModel(location, "test")
            model.moment.setLocalTime(DateTimeUtil.makeDate(2026, 4, it, 12))
            model.day.apply()
            model.day.isWeekend
        }
        assertEquals(listOf(false, true, true, false), weekend)
    }
}
