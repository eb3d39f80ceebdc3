/*
 * Adds an alarm through the list activity's menu and time picker, then follows it through the
 * content provider, the list adapter and Robolectric's AlarmManager shadow. It ends by firing the
 * scheduled PendingIntent by hand to see which activity starts. The store, list and schedule
 * checks run only after polling shows the list filled.
 */
package yo.host.ui.alarm

import alarmclock.AlarmQueries
import android.app.AlarmManager
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.alarm.lib.AlarmStateManager
import yo.host.HostApplication
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class AlarmListActivityTest {
    /**
     * An alarm set in the list (menu Add, time picked) is stored through the alarm provider
     * with its instance, shown in the list and scheduled with the system AlarmManager; firing it
     * starts MainActivity with the alarm action.
     */
    @Test
    fun alarmSetInListIsStoredScheduledAndFiresIntoMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        val alarmManager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(1)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The picker is set to 6:45, and the positive button commits that time to the activity.
        picker.updateTime(6, 45)
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick()

        // The list shows the alarm once it is stored and scheduled.
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        val end = System.currentTimeMillis() + 20000
        // The adapter fills asynchronously. The loop idles the main looper every 5 ms and fails
        // after 20 s.
        while (list.adapter.count == 0) {
            check(System.currentTimeMillis() < end) { "no alarm listed" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        // single() fails unless exactly one alarm was stored.
        val alarm = AlarmQueries.query(app.contentResolver, null, null, null).single()
        assertEquals(listOf(6, 45, true), listOf(alarm.hour, alarm.minutes, alarm.enabled))
        // The list item is the 24-hour, zero-padded time, so 6:45 reads "06:45".
        assertEquals("06:45", list.adapter.getItem(0))
        val instances = app.contentResolver.query(Uri.parse("content://yo.app.deskclock.provider/instances"), null, "alarm_id=${alarm.id}", null, null)!!
        assertEquals(1, instances.count)

        val scheduled = alarmManager.scheduledAlarms.single()
        // The trigger time is read in the default time zone. Only hour and minute are compared,
        // since the day depends on when the test runs.
        val at = Calendar.getInstance().apply { timeInMillis = scheduled.triggerAtTime }
        assertEquals(listOf(6, 45), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // send() fires the PendingIntent at once, and Robolectric records the activity it starts
        // instead of running it.
        scheduled.operation!!.send()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(AlarmStateManager.ACTION_ALARM_TRIGGERED, started.action)
    }
}
