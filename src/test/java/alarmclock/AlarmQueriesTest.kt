/*
 * Checks that alarms added through AlarmStore are read back through the registered alarm content
 * provider, by both AlarmEntry.getAlarms and AlarmQueries.query, with their enabled flags.
 */
package alarmclock

import alarm.AlarmEntry
import alarm.AlarmStore
import app.core2.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.alarm.AlarmContentProvider

/**
 * The alarm offers of the start guide read the stored alarms through the alarm provider: an
 * offer needs at least one enabled alarm.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmQueriesTest {
    @Test
    fun storedAlarmsComeThroughTheProviderWithTheirEnabledFlag() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        // Registers the provider under this authority, so queries through the app's content
        // resolver reach it.
        Robolectric.setupContentProvider(AlarmContentProvider::class.java, "yo.app.deskclock.provider")
        val resolver = app.contentResolver
        assertTrue(AlarmEntry.getAlarms(resolver, null, null).isEmpty())

        // This alarm never sets enabled, and it comes back disabled.
        AlarmStore.store.addAlarm(AlarmStore.Alarm().apply { hour = 7; minutes = 30; label = "off" })
        val one = AlarmQueries.query(resolver, null, null, null)
        assertEquals(1, one.size)
        assertFalse(one.any { it.enabled })
        assertEquals("off", one[0].label)

        AlarmStore.store.addAlarm(AlarmStore.Alarm().apply { hour = 6; enabled = true })
        val two = AlarmEntry.getAlarms(resolver, null, null)
        // The 7:30 alarm, added first, is listed before the 6:00 one, so the result follows the
        // order they were added, not the time of day.
        assertEquals(listOf(7, 6), two.map { it.hour })
        assertEquals(listOf(false, true), two.map { it.enabled })
    }
}
