package yo.host.ui.landscape

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppHost
import app.landscape5.FileLandscapeRepository
import app.organizer.MenuAction
import app.state2.StorageSettings
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import yo.stub.LandscapeServerStub
import yo.stub.YoServerStub
import yo.valdero.activity.ValdeRoActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeOrganizerActivityTest {
    private val server = YoServerStub()
    private val landscapes = LandscapeServerStub()

    @After
    fun tearDown() {
        server.close()
        landscapes.close()
        System.clearProperty("yo.serverUrl")
        System.clearProperty("yo.landscapeServerUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The shown view whose text is the given one, scrolling the list down to it. */
    private fun find(list: RecyclerView, text: String): View? {
        fun search(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { search(v.getChildAt(it)) }
            else -> null
        }
        list.scrollToPosition(0)
        repeat(10) {
            search(list)?.let { return it }
            list.scrollBy(0, 200)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return null
    }

    /**
     * The organizer lists the create-landscape card, the native landscapes with their
     * thumbnails, the user's landscapes and the showcase's groups, the one without landscapes too.
     * The user's landscape that is the current one opens
     * its section, which offers Delete and deletes nothing; Delete removes it from the list and
     * the disk. A landscape picked there becomes the location's landscape and comes back as the
     * organizer's result, and the organizer closes. The random landscape's thumbnail is the
     * landscape server's. The create card's camera gets a file to write its photo to; its photo
     * entry opens the gallery (without the storage permission under scoped storage) and starts the
     * photo editor, whose landscape is listed among the user's and picked.
     */
    @Test
    fun showcaseGroupsAreListedAndThePickIsSavedForTheLocation() {
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.landscapeServerUrl", landscapes.url)
        landscapes.putFile("2469", "thumb.jpg", File("stubs/yo/stub/appdata/landscape/airport/summer_0/summer.png").readBytes())
        landscapes.putShowcase(
            """{"versionTimestamp":"2026-12-01T10:00:00","totalGroupCount":3,"groups":[
               {"id":7,"name":"Sea","landscapes":[{"id":2470,"name":"Bay"}]},
               {"id":8,"name":"Mountains","landscapes":[{"id":2471,"name":"Peak"}]},{"id":9,"name":"Soon","landscapes":[]}]}"""
        )
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        // A landscape of the user's, kept as a file (as before Android 10, with storage granted).
        StorageSettings.setEnabled(false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val mine = File(FileLandscapeRepository.resolveDirForType(1), "mine.yla").apply { parentFile!!.mkdirs(); writeText("") }
        val home = YoModel.locationManager.resolveHomeId()
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity::class.java).putExtra("locationId", home)
            .putExtra("selectedLandscapeId", Uri.fromFile(mine).toString())
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, intent).setup()
        val activity = organizer.get()
        val list = activity.findViewById<RecyclerView>(R.id.categories_list)
        /** The category (its header and its landscapes) with the given title. */
        fun category(list: RecyclerView, title: String): View {
            var header = find(list, title)!!
            while (header.parent !is RecyclerView) header = header.parent as View
            return header
        }
        fun row(title: String, within: RecyclerView = list): RecyclerView = category(within, title).findViewById(R.id.list)
        waitFor { find(list, "Soon") != null && row("My landscapes").childCount > 0 }
        // The random card's thumbnail is its landscape's (the default one, 2469) on the server.
        waitFor { "/l/2469/thumb.jpg" in landscapes.requests }
        assertEquals(listOf(true, true, true, true), listOf("Create landscape from your photo", "My landscapes", "Sea", "Mountains").map { find(list, it) != null })
        // The native landscapes show their thumbnails (an image Picasso loaded, not the placeholder).
        waitFor { row("Live landscapes").getChildAt(0).findViewById<ImageView>(R.id.picture).drawable.javaClass.simpleName == "PicassoDrawable" }

        row("My landscapes").getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(mine.exists())
        // Its Pan and Crop opens the editor on that screen with the landscape.
        activity.findViewById<View>(R.id.menu).performClick()
        val actions = ShadowAlertDialog.getLatestAlertDialog().listView
        shadowOf(actions).performItemClick((0 until actions.count).first { (actions.adapter.getItem(it) as MenuAction).code == 65536 })
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(Uri.fromFile(mine), "crop"), listOf(crop.data, crop.getStringExtra("EXTRA_SCREEN")))
        activity.findViewById<View>(R.id.menu).performClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog().listView
        shadowOf(menu).performItemClick((0 until menu.count).first { (menu.adapter.getItem(it) as MenuAction).code == 4096 })
        waitFor { !mine.exists() && row("My landscapes").childCount == 0 }

        var row = find(list, "Bay")!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()

        val bay = LandscapeServer.resolveFenneRenUrl("2470")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(bay, shadowOf(activity).resultIntent.getStringExtra("selectedLandscapeId"))
        assertEquals(bay, LocationInfoCollection.get(home).getLandscapeId())
        organizer.pause().stop().destroy()

        // The create card's photo entry: the photo picked goes to the photo editor, and the
        // landscape saved there is listed among the user's and picked.
        val second = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, Intent(intent).putExtra("selectedLandscapeId", bay)).setup().get()
        val list2 = second.findViewById<RecyclerView>(R.id.categories_list)
        waitFor { find(list2, "Create landscape from your photo") != null }
        // Take a photo: the camera app is handed a file of ours (our provider's uri) to write to.
        val camera = ComponentName("camera", "camera.Capture")
        shadowOf(second.packageManager).addActivityIfNotPresent(camera)
        shadowOf(second.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        category(list2, "Create landscape from your photo").findViewById<View>(R.id.right_icon).performClick()
        val output = shadowOf(second).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        assertTrue(output.toString().startsWith("content://yo.app.fileprovider/camera/"))
        // Under scoped storage the gallery opens without the storage permission, which Android 13+ refuses.
        StorageSettings.setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        category(list2, "Create landscape from your photo").findViewById<View>(R.id.left_icon).performClick()
        StorageSettings.setEnabled(false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picker = shadowOf(second).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(second).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(mine.parentFile, "photo.jpg"))))
        val editor = shadowOf(second).nextStartedActivityForResult.intent
        assertEquals(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO, editor.action)
        // While the editor runs, the create card shows its tip over the organizer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val made = File(mine.parentFile, "made.yla").apply { writeText("") }
        shadowOf(second).receiveResult(editor, Activity.RESULT_OK, Intent().setData(Uri.fromFile(made)))
        waitFor { row("My landscapes", list2).childCount == 1 }
        assertEquals(Uri.fromFile(made).toString(), shadowOf(second).resultIntent.getStringExtra("selectedLandscapeId"))
    }
}
