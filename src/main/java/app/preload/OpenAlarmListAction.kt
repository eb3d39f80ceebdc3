/*
 * Opens the alarm list activity through the main window's context when invoked.
 */
package app.preload

import android.content.Intent
import yo.host.ui.alarm.AlarmListActivity

internal class OpenAlarmListAction(private val mainWindow: MainWindowBase) : () -> Unit {
    override operator fun invoke() {
        val intent = Intent(mainWindow.context, AlarmListActivity::class.java)
        // With this flag, an existing AlarmListActivity in the task has the activities above it
        // cleared, instead of another copy being stacked on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        mainWindow.context.startActivity(intent)
    }
}
