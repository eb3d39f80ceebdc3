package yo.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import app.gl.ShadowHeadlessGles
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "hdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenShareTest {
    /**
     * From the main screen: the share button shares the window's native landscape; the share
     * chooser starts with the landscape's cover (here one an earlier share left) and its link. The
     * screen is hdpi, whose UI atlas the main screen's preload loads.
     */
    @Test
    fun shareButtonStartsTheChooserWithTheLandscapesCover() = MainScreen().use { screen ->
        screen.loadModel().start()
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(YoModel.locationManager.getSelectedId())
        val shortId = NativeLandscapeIds.findShortId(landscapeId)
        File(screen.activity.externalCacheDir, "share/${shortId}_cover.jpg").apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }

        screen.win.eventBus.onShareButtonClick()
        var chooser: Intent? = null
        screen.waitFor { shadowOf(screen.activity).nextStartedActivity?.also { chooser = it } != null }

        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content://yo.app.fileprovider/share/${shortId}_cover.jpg", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/$shortId"))
    }
}
