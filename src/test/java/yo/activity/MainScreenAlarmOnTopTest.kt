package yo.activity

import alarm.AlarmStore
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Context
import app.gl.ShadowHeadlessGles
import kotlin.concurrent.thread
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.alarm.lib.AlarmStateManager
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class, MainScreenAlarmTest.AssetSoundPool::class])
class MainScreenAlarmOnTopTest {
    /**
     * An alarm that fires while the app's task is open lands on top of it, not as the task's root:
     * that screen stays (no relaunch), keeps the screen on and shows the alarm prompt in the HUD.
     */
    @Test
    fun alarmFiredOverTheOpenAppRingsInTheHud() = MainScreen().use { screen ->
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

        screen.start(fired, taskRoot = false)
        screen.onGl { screen.win.glView.getScreen()?.alarmPromptController?.takeIf { it.isActive() } }
        assertTrue(screen.activity.isWakeLockHeld())
        assertFalse(screen.activity.isFinishing)
    }
}
