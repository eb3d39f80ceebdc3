package app.alarm

import android.net.Uri
import app.alarm2.AnimalSoundPlayer
import app.preload.MainWindowBase
import kotlin.concurrent.thread
import rs.lib.mp.event.EventListener
import yo.activity.MainActivity
import yo.alarm.lib.AlarmStateManager

/**
 * Rings an alarm instance in the main window: the HUD's alarm prompt shows and the animal sounds
 * play. Snooze or dismiss stops the sound, snoozes or dismisses the instance and lets the screen
 * sleep again.
 */
class AlarmRinger(private val window: MainWindowBase, private val instanceUri: Uri) {
    private lateinit var prompt: AlarmPrompt
    private lateinit var player: AnimalSoundPlayer

    /** The prompt and the sound live with the HUD, on the GL thread. */
    fun start() {
        window.glThread.post {
            if (window.isDisposing) return@post
            prompt = checkNotNull(window.glView.getScreen()).alarmPromptController
            prompt.changeEvent.addOnce(EventListener { onPromptChange() })
            prompt.show()
            player = AnimalSoundPlayer(window.soundManager)
            player.start()
        }
    }

    private fun onPromptChange() {
        player.stop()
        val action = prompt.pendingAction
        val activity = window.requireActivity() as MainActivity
        // The alarm provider's writes wait for the worker thread, so they are made off it.
        thread {
            when (action) {
                1 -> AlarmStateManager.snooze(activity, instanceUri)
                2 -> AlarmStateManager.dismiss(activity, instanceUri)
            }
        }
        activity.runOnUiThread { activity.releaseAlarmWakeLock() }
    }
}
