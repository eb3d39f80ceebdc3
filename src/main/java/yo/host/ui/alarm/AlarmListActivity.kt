package yo.host.ui.alarm

import alarm.AlarmStore
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import i18n.Strings

/**
 * The alarm clock's list of alarms, as AlarmStore holds them: time, label and whether it is on.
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
        adapter.clear()
        adapter.addAll(AlarmStore.getAlarms().values.map { formatAlarm(it) })
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AlarmListActivity::class.java))
        }

        @JvmStatic
        fun formatAlarm(a: AlarmStore.Alarm): String {
            val time = String.format("%02d:%02d", a.hour, a.minutes)
            val label = a.label?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""
            return time + label + if (a.enabled) "" else " (" + Strings.get("Off") + ")"
        }
    }
}
