/*
 * Checks how Moment's local-time setters relate to its GMT value, how its change event is
 * dispatched, and how its cached day behaves.
 */
package rs.lib.mp.time

import app.time.DateTimeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MomentTest {
    @Test
    fun localTimeFollowsTimeZoneAndChangesAreToldOnce() {
        val moment = Moment()
        var changes = 0
        moment.changeEvent.addListener { changes++ }
        moment.setTimeZone(3f)
        val local = DateTimeUtil.makeDate(2024, 5, 10, 14, 30)
        moment.setLocalTime(local)
        moment.dispatchChangeIfDirty()
        // The second call finds nothing dirty, so only one change is dispatched.
        moment.dispatchChangeIfDirty()
        assertEquals(1, changes)
        assertFalse(moment.isLive)
        // With a zone of +3 hours, GMT is the local time minus 10,800,000 ms.
        assertEquals(local - 3 * 3600000L, moment.getGmtValue())
        assertEquals(DateTimeUtil.makeDate(2024, 5, 10), moment.dayStartGmt)

        moment.setLocalDay(DateTimeUtil.makeDate(2024, 5, 12, 8))
        // setLocalDay moves to the new day but keeps the time of day that was set; the hour passed
        // with the day is dropped.
        assertEquals(DateTimeUtil.makeDate(2024, 5, 12, 14, 30), moment.localTimeMs)
        assertFalse(moment.isInCachedDay())
        moment.setLive()
        // After setLive, isInCachedDay is expected to be true again.
        assertTrue(moment.isInCachedDay())
    }
}
