/*
 * Tests ShareController.shareAsync for a landscape from the server and for a native one. The share
 * helper waits for the chooser intent the controller hands to intentCallback, then unwraps the
 * ACTION_SEND intent inside it. The server landscape shares its cached photo through the
 * FileProvider, plus a text with its name and id. The native one shares its cover from the assets.
 */
package app.cover

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import app.core2.AppContext
import app.organizer.LandscapeViewItem
import app.state2.AppServices
import com.squareup.picasso.Picasso
import landscape.UriResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import services.UriProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class ShareControllerTest {

    /**
     * Polls for up to 10000 ms, idling the main looper. If no chooser has come by then, the !!
     * fails the test. The chooser carries the send intent in EXTRA_INTENT.
     */
    private fun share(id: String): Intent {
        val controller = ShareController(RuntimeEnvironment.getApplication())
        var chooser: Intent? = null
        controller.intentCallback = { chooser = it }
        controller.shareAsync(LandscapeViewItem("author", id))
        val deadline = System.currentTimeMillis() + 10_000
        while (chooser == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun aServerLandscapeIsSharedWithItsPhotoAndLinkANativeOneWithItsBundledCover() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        // As AppHost sets them at start-up.
        AppServices.dynamicLinks = UriProvider { UriResolver.instance.resolve(it) }
        AppServices.fileProviderAuthority = "yo.app.fileprovider"
        // Picasso's singleton can be set only once per process, so one is installed only when
        // get() fails.
        if (runCatching { Picasso.get() }.isFailure) Picasso.setSingletonInstance(Picasso.Builder(app).build())
        // The photo is a 40 by 30 JPEG written into the cache folder that resolveCachePath gives
        // for "634". The shared stream must point at it.
        val id = LandscapeServer.LANDSCAPE_BASE_URL + "/634"
        val dir = File(LandscapeServer.resolveCachePath("634")).apply { mkdirs() }
        FileOutputStream(File(dir, "photo.jpg")).use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The manifest name "Harbour" is expected in the text, followed by a quote, a space and
        // the id.
        LandscapeInfoCollection.put(LandscapeInfo(id).apply { manifest = LandscapeManifest().apply { name = "Harbour" } })

        val send = share(id)
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Harbour\" $id"))
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A FileProvider content URI under the authority set above, with the path
        // landscape/634/photo.jpg.
        assertEquals("content://yo.app.fileprovider/landscape/634/photo.jpg", stream.toString())

        // A native landscape's first share (no share folder yet) sends the cover from the assets.
        val village = "com.yowindow.village"
        // Only a name is given, and no file is written for this landscape before it is shared.
        LandscapeInfoCollection.put(LandscapeInfo(village).apply { manifest = LandscapeManifest().apply { name = "Village" } })
        val cover = share(village).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://yo.app.fileprovider/share/village_cover_lr.jpg", cover.toString())
    }
}
