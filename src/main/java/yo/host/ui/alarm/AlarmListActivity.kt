/*
 * Builds a plain ListView over a string ArrayAdapter in onCreate and fills it from AlarmStore on
 * every resume. The Add action opens a time picker, and the chosen time goes to addAlarm. addAlarm
 * runs on a new thread: it inserts the row, schedules the alarm with the row's id, and then posts
 * a refresh back to the UI thread. The static formatAlarm turns one alarm into the line that the
 * list shows.
 */
package yo.host.ui.alarm

import alarm.AlarmStore
import android.app.Activity
import android.content.Intent
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.ContentValues
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import alarmclock.AlarmQueries
import i18n.Strings
import kotlin.concurrent.thread
import yo.alarm.lib.AlarmStateManager

/**
 * The alarm clock's list of alarms, as AlarmStore holds them: time, label and whether it is on.
 * Its menu sets a new alarm: stored through the alarm provider, then scheduled.
 */
class AlarmListActivity : AppCompatActivity() {
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Strings.get("Alarm Clock")
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val list = ListView(this)
        list.adapter = adapter
        setContentView(list)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume lets alarms changed while this screen was hidden show up when
        // it comes back.
        refresh()
    }

    private fun refresh() {
        adapter.clear()
        // Rows follow the iteration order of the map that AlarmStore returns.
        adapter.addAll(AlarmStore.getAlarms().values.map { formatAlarm(it) })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, ADD_ID, Menu.NONE, Strings.get("Add")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, such as the home button, gets the default handling.
        if (item.itemId != ADD_ID) return super.onOptionsItemSelected(item)
        // The picker starts at 07:00 in 24-hour mode.
        TimePickerDialog(this, { _, hour, minutes -> addAlarm(hour, minutes) }, 7, 0, true).show()
        return true
    }

    // The provider's writes wait for the worker thread, so they are made off it.
    private fun addAlarm(hour: Int, minutes: Int) = thread {
        val values = ContentValues().apply {
            put("hour", hour); put("minutes", minutes); put("daysofweek", 0); put("enabled", 1)
            put("vibrate", 0); put("delete_after_use", 0); putNull("label"); putNull("ringtone")
        }
        // The id parsed from the returned uri becomes the alarm's id, so the scheduled alarm
        // refers to the stored row.
        val uri = contentResolver.insert(AlarmQueries.ALARMS_URI, values)!!
        val alarm = AlarmStore.Alarm().also { it.id = ContentUris.parseId(uri); it.hour = hour; it.minutes = minutes; it.enabled = true }
        AlarmStateManager.scheduleAlarm(this, alarm)
        // The adapter may only be touched on the UI thread, so the refresh is posted there from
        // this worker thread.
        runOnUiThread { refresh() }
    }

    companion object {
        private const val ADD_ID = 1

        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AlarmListActivity::class.java))
        }

        @JvmStatic
        fun formatAlarm(a: AlarmStore.Alarm): String {
            // For example, hour 7, minutes 5, label "Wake" and off gives "07:05 Wake" followed by
            // the translated " (Off)". An empty or null label adds nothing.
            val time = String.format("%02d:%02d", a.hour, a.minutes)
            val label = a.label?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""
            return time + label + if (a.enabled) "" else " (" + Strings.get("Off") + ")"
        }
    }
}
