package yo.valdero.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import app.core2.AppContext
import app.eraser.EraserChoiceFragment
import core.AppHolder
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J12, a landscape from a photo: the editor opened for a new photo holds the photo and shows the
 * navigator's first screen, the choice of how to erase the sky.
 */
@RunWith(RobolectricTestRunner::class)
class ValdeRoActivityTest {
    @Test
    fun newPhotoOpensTheFirstEditorScreen() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        AppHolder.setApplication(app)
        val photo = File(app.cacheDir, "photo-${System.nanoTime()}.jpg")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val intent = Intent(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO, Uri.fromFile(photo))
            .setClass(app, ValdeRoActivity::class.java)
        val activity = Robolectric.buildActivity(ValdeRoActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(activity.photoData)
        assertTrue(activity.currentFragment is EraserChoiceFragment)
    }
}
