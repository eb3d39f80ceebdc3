package remoteconfig

import android.os.Looper
import core.AppHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigServiceTest {
    /**
     * With no config server the store's task ends in an error, and the parameters keep the
     * defaults: false, 0 and no text.
     */
    @Test
    fun failedFetchLeavesTheDefaults() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        val service = RemoteConfigService()
        val task = service.createTask(0)
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isFinished)
        assertEquals("error", task.error?.id)
        assertFalse(service.getBoolean("five_star_trick"))
        assertEquals(0L, service.getLong("discount_percent"))
        assertFalse(service.contains("ad_set_location"))
    }
}
