package yo.activity

import alarm.AlarmStore
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Context
import android.media.AudioManager
import app.gl.ShadowHeadlessGles
import app.ui3.UiLayoutItem
import java.util.Calendar
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.Button2
import yo.alarm.lib.AlarmStateManager
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenAlarmTest {
    /**
     * J18 ringing: the alarm fires into MainActivity, which keeps the screen on; the HUD shows the
     * alarm prompt while the animal sounds play on the alarm stream. Snooze stops them, sets the
     * instance 10 minutes on and lets the screen sleep.
     */
    @Test
    fun firedAlarmRingsInTheHudAndSnoozeSetsItAgain() = MainScreen().use { screen ->
        screen.loadModel()
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = AlarmStore.Alarm().apply { id = 1; hour = 6; minutes = 45; enabled = true }
        // The provider's writes wait for the worker thread (the main looper here).
        val setting = thread { AlarmStateManager.scheduleAlarm(app, alarm) }
        screen.waitFor { !setting.isAlive }
        alarms.scheduledAlarms.single().operation!!.send()
        val fired = shadowOf(app).nextStartedActivity
        // The phone is locked when the alarm rings.
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setKeyguardLocked(true)

        screen.start(fired)
        val prompt = screen.onGl { screen.win.glView.getScreen()?.alarmPromptController?.takeIf { it.isActive() } }
        assertTrue(screen.activity.isWakeLockHeld())
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertEquals(AudioManager.STREAM_ALARM, audio.lastAudioFocusRequest.streamType)

        val snooze = (prompt.view.children.filterIsInstance<UiLayoutItem>().first().content as Button2)
        screen.win.glThread.post { snooze.pressSignal.dispatch(null) }
        // The same instance is set again in the system, 10 minutes on (to the minute).
        val again = { alarms.scheduledAlarms.single().triggerAtTime }
        screen.waitFor { !screen.activity.isWakeLockHeld() && (again() - System.currentTimeMillis()) / 60000.0 in 9.0..10.0 }
        assertFalse(prompt.isActive())
        val instance = app.contentResolver.query(fired.data!!, null, null, null, null)!!.apply { moveToFirst() }
        assertEquals(AlarmStateManager.SNOOZE_STATE, instance.getInt(instance.getColumnIndex("alarm_state")))
        assertEquals(Calendar.getInstance().apply { timeInMillis = again() }.get(Calendar.MINUTE), instance.getInt(instance.getColumnIndex("minutes")))
    }
}
