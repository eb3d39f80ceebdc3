package yo.valdero.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.AppHost
import skyfragments.BlurFragment
import app.eraser.CropFragment
import app.eraser.EditorFragment
import app.eraser.HorizonLevelFragment
import app.eraser.PropertiesFragment
import app.landscape.source.AuthorLandscapeRepository
import app.landscape4.LandscapeArgsBuilder
import app.organizer.LandscapeViewItem
import app.state2.AppServices
import app.util4.toBundle
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.stub.DocumentTreeStub
import yo.stub.YoServerStub
import yo.valdero.core.editor.CropImageView
import yo.valdero.ui.view.PreviewPhotoView

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
// The editor draws the server's mask into its own through a canvas, which draws only natively.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ValdeRoActivityTest {
    private val server = YoServerStub()
    private val sky = MockWebServer()

    @After
    fun tearDown() {
        server.close()
        sky.shutdown()
        System.clearProperty("yo.serverUrl")
        System.clearProperty("yo.skyMaskServerUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** The shown button that goes on (the toolbar's items aside). */
    private fun find(v: View): View? = when {
        v.visibility != View.VISIBLE -> null
        v is Button && v.text.toString() in setOf("Next", "Accept") -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    private fun png(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * A photo of one's own, opened for a new landscape, goes through the editor's screens (the
     * sky found by the sky-mask server, the sky eraser, sky edge, horizon level, pan and crop) and
     * comes back saved, one of the author's landscapes, its horizon where the mask's sky ends (the
     * mask is opaque where the sky is), in the folder that Accept has the user grant (scoped
     * storage, as from Android 10); Skip asks for it too and, backed out of, leaves the photo as it
     * was; the crop's Accept saves after Back from the properties. A second new landscape is a file of
     * its own (its editor, recreated on the way, goes on). The card's Properties renames a saved
     * landscape, and its location follows it; Back on a screen opened for a saved landscape closes
     * the editor; Pan and Crop opened for one, its photo read before the first layout, is ready with
     * no crash report and shows the crop shown before its untouched save. A photo that cannot be
     * read, or a saved landscape, shows an error and closes the editor.
     */
    @Test
    fun aNewPhotoWithTheServersSkyBecomesASavedLandscape() {
        System.setProperty("yo.serverUrl", server.url)
        sky.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("yo.skyMaskServerUrl", sky.url("").toString().trimEnd('/'))
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val app = RuntimeEnvironment.getApplication()
        DocumentTreeStub.root = File(app.filesDir, "storage").apply { mkdirs() }
        Robolectric.buildContentProvider(DocumentTreeStub::class.java).create(DocumentTreeStub.AUTHORITY)
        val photo = File(app.cacheDir, "photo.jpg")
        val bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val mask = Bitmap.createBitmap(IntArray(80 * 80) { if (it < 32 * 80) Color.WHITE else 0 }, 80, 80, Bitmap.Config.ARGB_8888)
        var shown: Rect? = null
        fun edit(skip: Boolean): ValdeRoActivity {
            sky.enqueue(MockResponse().setHeader("Content-Type", "application/json")
                .setBody("""{"file_id":"f1","task_id":7,"estimated_processing_time_in_milliseconds":20,"status":"processing"}"""))
            sky.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(mask))))
            val intent = Intent(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO, Uri.fromFile(photo)).setClass(app, ValdeRoActivity::class.java)
            val controller = Robolectric.buildActivity(ValdeRoActivity::class.java, intent).setup()
            var activity = controller.get()
            waitFor { activity.photoData?.photoBitmap != null }
            if (skip) {
                // Skip asks for the folder too; the user backs out of it and lets the sky be found instead.
                activity.findViewById<View>(R.id.link).performClick()
                waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
                ShadowDialog.getLatestDialog().cancel()
            }
            // "Automatically" is the choice the screen offers first.
            activity.findViewById<View>(R.id.button).performClick()
            for (screen in listOf(EditorFragment::class, BlurFragment::class, HorizonLevelFragment::class, CropFragment::class)) {
                waitFor { screen.isInstance(activity.currentFragment) && find(activity.currentFragment!!.requireView()) != null }
                if (screen == EditorFragment::class && !skip) {
                    // A tap on the sky erases it; Erase, then Select, commits that, and a second tap erases again.
                    val drawing = activity.findViewById<View>(R.id.drawing)
                    val hint = activity.findViewById<View>(R.id.toast_section).findViewById<TextView>(R.id.message)
                    fun tapSky() {
                        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                            drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, drawing.width / 2f, drawing.height / 3f, 0))
                        waitFor { hint.text.startsWith("Step 2.") }
                    }
                    tapSky()
                    activity.findViewById<View>(R.id.penButton).performClick()
                    // Erase draws: a drag along the photo's foot erases it.
                    for (i in 0..8) drawing.dispatchTouchEvent(MotionEvent.obtain(0, 20L * i, when (i) { 0 -> MotionEvent.ACTION_DOWN; 8 -> MotionEvent.ACTION_UP
                        else -> MotionEvent.ACTION_MOVE }, drawing.width * (i + 1) / 10f, drawing.height * 0.85f, 0))
                    activity.findViewById<View>(R.id.yellowPenButton).performClick()
                    assertTrue(hint.text.startsWith("Step 1."))
                    tapSky()
                    // Recreated (as by dark mode, a change it does not take itself), the editor goes on in the new activity.
                    controller.recreate()
                    activity = controller.get()
                    waitFor { activity.currentFragment is EditorFragment && find(activity.currentFragment!!.requireView()) != null }
                }
                if (screen == CropFragment::class && !skip) {
                    // A pinch zooms in; a turn there and back keeps it (the screen takes the turn itself).
                    val crop = activity.findViewById<CropImageView>(R.id.editor_view)
                    fun touch(action: Int, t: Long, vararg x: Float) = crop.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x.size, IntArray(x.size) { it },
                        Array(x.size) { MotionEvent.PointerCoords().apply { this.x = x[it]; y = 190f; pressure = 1f; size = 1f } }, 0, 1f, 1f, 0, 0, 0, 0))
                    val whole = crop.crop
                    touch(MotionEvent.ACTION_DOWN, 0, 140f)
                    touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 140f, 180f)
                    for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 10L + 20 * i, 140f - 6 * i, 180f + 9 * i)
                    touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 80f, 270f)
                    touch(MotionEvent.ACTION_UP, 310, 80f)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    val pivot = crop.photoPivot
                    for (turn in listOf("+land", "+port")) {
                        RuntimeEnvironment.setQualifiers(turn)
                        controller.configurationChange(app.resources.configuration)
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    }
                    val turned = controller.get().findViewById<CropImageView>(R.id.editor_view)
                    assertEquals(pivot, turned.photoPivot)
                    assertNotEquals(whole, turned.crop)
                }
                if (screen == HorizonLevelFragment::class) {
                    // The preview shows the ground only.
                    val preview = activity.findViewById<PreviewPhotoView>(R.id.preview_view).getPhoto()!!
                    assertEquals(listOf(0, 255), listOf(preview.getPixel(40, 10) ushr 24, preview.getPixel(40, 50) ushr 24))
                }
                if (screen == CropFragment::class) {
                    if (skip) shown = activity.findViewById<CropImageView>(R.id.editor_view).crop
                    // Next (the properties), then Back to the crop, whose Accept saves.
                    shadowOf(activity).clickMenuItem(R.id.forward)
                    waitFor { activity.currentFragment is PropertiesFragment }
                    activity.onBackPressedDispatcher.onBackPressed()
                    waitFor { activity.currentFragment is CropFragment && find(activity.currentFragment!!.requireView()) != null }
                }
                find(activity.currentFragment!!.requireView())!!.performClick()
            }
            return activity
        }
        val activity = edit(true)
        // The storage wizard, then the system's folder picker, which hands back the folder.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(DocumentTreeStub.treeUri()))
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The folder stays granted: the next save does not ask for it again.
        assertTrue(AppServices.landscapeStorage.hasPermission())
        var mine: List<String> = emptyList()
        thread { mine = AuthorLandscapeRepository.loadLandscapes().map { it.landscapeId } }.join()
        assertEquals(listOf(shadowOf(activity).resultIntent.dataString), mine)
        val manifest = ZipFile(File(DocumentTreeStub.root.parentFile, DocumentsContract.getDocumentId(Uri.parse(mine[0])))).use { it.getInputStream(it.getEntry("landscape.ywlj")).reader().readText() }
        assertEquals("32", Regex("\"horizonLevel\":\\s*(\\d+)").find(manifest)?.groupValues?.get(1))
        // A second new landscape, unnamed too, is a second file.
        val second = edit(false)
        waitFor { second.isFinishing }
        // Its mask holds the server's sky and the foot erased by hand, not the ground between.
        val erased = ZipFile(File(DocumentTreeStub.root.parentFile, DocumentsContract.getDocumentId(shadowOf(second).resultIntent.data)))
            .use { BitmapFactory.decodeStream(it.getInputStream(it.getEntry("mask.png"))) }
        assertEquals(listOf(true, false, true), listOf(10, 48, 67).map { erased.getPixel(40, it) ushr 24 > 128 })
        thread { mine = AuthorLandscapeRepository.loadLandscapes().map { it.landscapeId } }.join()
        assertEquals(listOf(activity, second).map { shadowOf(it).resultIntent.dataString }.sorted(), mine.sorted())

        // The card's Properties of the first, the location's landscape: the name given goes into
        // that landscape, no second file left beside it, and the location shows it under its new name.
        val first = shadowOf(activity).resultIntent.dataString!!
        val home = YoModel.locationManager.resolveHomeId()
        LocationInfoCollection.get(home).setLandscapeId(first)
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, Intent(app, LandscapeCardActivity::class.java)
            .putExtras(toBundle(LandscapeArgsBuilder.buildArgs(home, false, LandscapeViewItem("author", first)).values))).setup().get()
        shadowOf(card).clickMenuItem(1)
        val properties = shadowOf(card).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(properties)).setup().get()
        waitFor { edit.photoData?.photoBitmap != null }
        edit.findViewById<EditText>(R.id.name).setText("Meadow")
        edit.findViewById<View>(R.id.button).performClick()
        waitFor { edit.isFinishing }
        val saved = File(DocumentTreeStub.root.parentFile, DocumentsContract.getDocumentId(shadowOf(edit).resultIntent.data))
        assertEquals(listOf("Meadow.yla", "landscape_2.yla"), saved.parentFile!!.list()!!.sorted())
        assertTrue(ZipFile(saved).use { it.getInputStream(it.getEntry("landscape.ywlj")).reader().readText() }.contains("\"Meadow\""))
        shadowOf(card).receiveResult(properties, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertEquals(shadowOf(edit).resultIntent.dataString, LocationInfoCollection.get(home).getLandscapeId())
        assertEquals(null, LandscapeInfoCollection.get(first))
        // The second's horizon level opens, its info not loaded yet (the main screen has not shown
        // it), and Back there closes the editor; with its file spoilt, its pan and crop shows an
        // error and closes.
        val secondId = shadowOf(second).resultIntent.dataString!!
        val level = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(properties).setData(Uri.parse(secondId)).putExtra("EXTRA_SCREEN", "horizonLevel")).setup().get()
        waitFor { level.photoData?.photoBitmap != null }
        level.onBackPressedDispatcher.onBackPressed()
        waitFor { level.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(level).resultCode)
        // The first's pan and crop, its photo read before the screen's first layout: the crop is
        // ready, shows what was shown before the untouched save, and it files no crash report.
        ShadowLog.clear()
        val straight = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(properties).setData(shadowOf(edit).resultIntent.data).putExtra("EXTRA_SCREEN", "crop")).create().start()
        waitFor { straight.get().photoData?.photoBitmap != null }
        straight.postCreate(null).resume().visible()
        waitFor { straight.get().findViewById<CropImageView>(R.id.editor_view).isReady }
        assertEquals(shown, straight.get().findViewById<CropImageView>(R.id.editor_view).crop)
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("YoPrint").filter { it.msg == "crash report" }.map { "${it.throwable}" })
        File(saved.parentFile, "landscape_2.yla").writeText("garbage")
        val spoilt = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(properties).setData(Uri.parse(secondId)).putExtra("EXTRA_SCREEN", "crop")).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "Error" && spoilt.isFinishing }
        ShadowToast.reset()

        val missing = Intent(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO, Uri.fromFile(File(app.cacheDir, "gone.jpg"))).setClass(app, ValdeRoActivity::class.java)
        val unread = Robolectric.buildActivity(ValdeRoActivity::class.java, missing).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "Error" && unread.isFinishing }
        // As does a landscape that it cannot find.
        ShadowToast.reset()
        val unknown = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(properties).setData(Uri.parse(mine[0] + "x"))).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "Error" && unknown.isFinishing }
    }
}
