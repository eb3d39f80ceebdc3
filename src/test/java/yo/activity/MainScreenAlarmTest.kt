package yo.activity

import alarm.AlarmStore
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.platform.app.InstrumentationRegistry
import app.gl.ShadowHeadlessGles
import app.ui3.UiLayoutItem
import input.TouchEvent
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.Point3
import yo.alarm.lib.AlarmStateManager
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class, MainScreenAlarmTest.AssetSoundPool::class])
class MainScreenAlarmTest {
    /** SoundPool's native load of a clip from an asset's file (Robolectric's shadow has none): the clip loads. */
    @Implements(SoundPool::class)
    class AssetSoundPool : ShadowSoundPool() {
        @Implementation
        protected fun load(afd: AssetFileDescriptor, priority: Int): Int {
            val clip = "${afd.startOffset}+${afd.length}"
            clips.add(this to clip)
            return load(clip, priority).also { notifyPathLoaded(clip, true) }
        }

        companion object {
            val clips = ArrayList<Pair<AssetSoundPool, String>>()
        }
    }

    /**
     * A touch down and up at the middle of the button once it shows (laid out, the wait screen
     * gone), handed to the stage on the GL thread as the GL view does.
     */
    private fun MainScreen.tap(button: LayoutBox) {
        onGl { button.takeIf { it.width > 0 && win.glView.landscapeLoader.isReady() } }
        win.glThread.post {
            val p = button.localToGlobal(Point3(button.width / 2, button.height / 2))
            val time = SystemClock.uptimeMillis()
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                button.requireStage().dispatchRsEvent(TouchEvent(MotionEvent.obtain(time, time, action, p.x, p.y, 0), time), time)
            }
        }
    }

    /**
     * Ringing: the alarm fires into MainActivity, which keeps the screen on; the HUD shows the
     * alarm prompt while the animal sounds (clips from the assets) play on the alarm stream. Snooze
     * stops them, sets the instance 10 minutes on and lets the screen sleep; when it rings again,
     * Dismiss ends it.
     */
    @Test
    fun firedAlarmRingsInTheHudSnoozeSetsItAgainAndDismissEndsIt() = MainScreen().use { screen ->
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
        screen.waitFor { AssetSoundPool.clips.any { (pool, clip) -> pool.wasPathPlayed(clip) } }

        val buttons = prompt.view.children.filterIsInstance<UiLayoutItem>().map { it.content }
        screen.tap(buttons[0])
        // The same instance is set again in the system, 10 minutes on (to the minute).
        val again = { alarms.scheduledAlarms.single().triggerAtTime }
        screen.waitFor { !screen.activity.isWakeLockHeld() && (again() - System.currentTimeMillis()) / 60000.0 in 9.0..10.0 }
        assertFalse(prompt.isActive())
        val instance = app.contentResolver.query(fired.data!!, null, null, null, null)!!.apply { moveToFirst() }
        assertEquals(AlarmStateManager.SNOOZE_STATE, instance.getInt(instance.getColumnIndex("alarm_state")))
        assertEquals(Calendar.getInstance().apply { timeInMillis = again() }.get(Calendar.MINUTE), instance.getInt(instance.getColumnIndex("minutes")))

        // It rings again into the open screen; Dismiss ends it.
        alarms.scheduledAlarms.single().operation!!.send()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen.activity, shadowOf(app).nextStartedActivity)
        screen.waitFor { prompt.isActive() }
        screen.tap(buttons[1])
        screen.waitFor { app.contentResolver.query(fired.data!!, null, null, null, null)!!.use { it.moveToFirst(); it.getInt(it.getColumnIndex("alarm_state")) } == AlarmStateManager.DISMISSED_STATE }
    }
}
