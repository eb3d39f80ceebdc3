/*
 * Drives the alarm provider directly through Robolectric. Writes go through offMain, which runs
 * them on a thread while the test thread keeps turning the main looper. Reads run inline. The
 * first test checks that an alarm and its instances round-trip and that deleting the alarm empties
 * both tables. The second checks that a malformed insert ends its calling thread instead of
 * blocking it.
 */
package yo.alarm

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import app.core2.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** Alarms written through the alarm provider are read back, and their instances by selection. */
@RunWith(RobolectricTestRunner::class)
class AlarmContentProviderTest {
    private val alarms = Uri.parse("content://yo.app.deskclock.provider/alarms")
    private val instances = Uri.parse("content://yo.app.deskclock.provider/instances")

    // Writes wait for the worker thread (the main looper), so they run as another app's calls
    // would: off the main thread, while it turns.
    private fun <T> offMain(action: () -> T): T {
        // The thread's end is seen through isAlive() returning false, which makes its write to
        // result visible here.
        var result: T? = null
        val t = thread { result = action() }
        while (t.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // If action throws, the exception ends the thread, result stays null, and the caller gets
        // null.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    @Test
    fun alarmAndInstancesRoundTrip() {
        AppContext.application = RuntimeEnvironment.getApplication()
        // The provider is created under its authority and its onCreate runs before the test uses
        // it.
        val provider = Robolectric.setupContentProvider(AlarmContentProvider::class.java, AlarmContentProvider.AUTHORITY)
        val alarm = ContentValues().apply {
            put("hour", 7); put("minutes", 30); put("daysofweek", 31); put("enabled", 1)
            put("vibrate", 0); put("delete_after_use", 0); put("label", "Work"); put("ringtone", "birds")
        }
        val alarmUri = offMain { provider.insert(alarms, alarm)!! }
        // The returned uri ends with the new row's id, so a uri ending in /1 gives 1. The
        // instances below reference that id.
        val alarmId = alarmUri.lastPathSegment!!.toLong()

        // Querying the item uri yields just that row, so a count of 1 also checks the id lookup.
        provider.query(alarmUri, null, null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals(7, c.getInt(c.getColumnIndexOrThrow("hour")))
            assertEquals("Work", c.getString(c.getColumnIndexOrThrow("label")))
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("enabled")))
        }

        // The two instances differ only in alarm_state, which lets one selection match both of
        // them and another match only one.
        fun instance(state: Int) = ContentValues().apply {
            put("year", 2026); put("month", 11); put("day", 14); put("hour", 7); put("minutes", 30)
            put("vibrate", 0); put("label", "Work"); put("ringtone", "birds")
            put("alarm_state", state); put("alarm_id", alarmId)
        }
        offMain { provider.insert(instances, instance(1)); provider.insert(instances, instance(5)) }
        assertEquals(2, provider.query(instances, null, "alarm_id=$alarmId", null, null)!!.count)
        // Of states 1 and 5, only 1 passes alarm_state<3, so the count is 1.
        assertEquals(1, provider.query(instances, null, "alarm_state<3", null, null)!!.count)

        assertEquals(1, offMain { provider.delete(alarmUri, null, null) })
        assertEquals(0, provider.query(alarms, null, null, null, null)!!.count)
        // The instances table ends up empty even though only the alarm was deleted, so the delete
        // is expected to take its instances with it.
        assertEquals(0, provider.query(instances, null, null, null, null)!!.count)
    }

    /** An insert that lacks a column fails, and the caller is released instead of waiting forever. */
    @Test
    fun insertLackingAColumnDoesNotHang() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val provider = Robolectric.setupContentProvider(AlarmContentProvider::class.java, AlarmContentProvider.AUTHORITY)
        // The daemon thread cannot keep the JVM alive if the insert blocks, and runCatching
        // absorbs the expected failure.
        val t = thread(isDaemon = true) { runCatching { provider.insert(alarms, ContentValues().apply { put("label", "Work") }) } }
        val end = System.currentTimeMillis() + 5000
        while (t.isAlive && System.currentTimeMillis() < end) {
            // Failures from the provider's queued work can surface while idling, so they are
            // swallowed to keep the loop polling.
            runCatching { shadowOf(Looper.getMainLooper()).idle() }
            Thread.sleep(2)
        }
        // After at most 5 s, a thread still alive means the caller is still blocked.
        assertFalse(t.isAlive)
    }
}
