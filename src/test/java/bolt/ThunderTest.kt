package bolt

import android.os.Looper
import app.core2.AppContext
import app.time.DelayTimer
import java.time.Duration
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class ThunderTest {
    /**
     * Only a thunderstorm strikes: the lightning sprites are asked for once, as the storm starts;
     * a bolt strikes no sooner than the shortest gap and no later than the longest, flashes, and
     * is over within a second.
     */
    @Test
    fun aThunderstormFlashesBoltsBetweenTheGaps() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()
        // the live clock that LocationManager.start() gives the moments
        YoModel.locationManager.liveTimer = DelayTimer(60000L)
        val thunder = context.thunder
        val events = ArrayList<String>()
        thunder.loadEvent.add(EventListener { events.add("load") })
        thunder.flashEvent.add(EventListener { events.add("flash") })
        thunder.finishEvent.add(EventListener { events.add("finish") })
        val looper = shadowOf(Looper.getMainLooper())

        thunder.tick(Thunder.MAX_GAP_MS)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<String>(), events)

        momentModel.weather.sky.thunderstorm.setHave(true)
        thunder.tick(Thunder.MIN_GAP_MS - 1)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("load"), events)

        thunder.tick(Thunder.MAX_GAP_MS - Thunder.MIN_GAP_MS + 1)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("load", "flash", "finish"), events)

        thunder.tick(Thunder.MAX_GAP_MS)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("load", "flash", "finish", "flash", "finish"), events)
    }
}
