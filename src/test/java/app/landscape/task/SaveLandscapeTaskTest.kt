/*
 * Robolectric tests of SaveLandscapeTask on a freshly picked photo. setUp writes a 40x30 blue JPEG
 * and passes its file URI through FenneRenHelper.handleActivityResult as a successful result. It
 * builds PhotoData from the returned landscape info and URI and attaches the bitmap. A test may
 * change the manifest through edit before calling save. save runs the task on workerThread and
 * pumps the main looper until it finishes, then opens the zip at the info's localPath. It checks
 * the zip for the photo and mask entries and parses landscape.ywlj back into a LandscapeManifest
 * for the asserts.
 */
package app.landscape.task

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import app.core2.AppContext
import app.core2.workerThread
import core.AppHolder
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import photo.FenneRenHelper
import photo.PhotoData
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Point3
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * Saving a photo landscape (the end of the photo editor's job): a picked photo becomes a new
 * landscape file holding its manifest, the photo and a mask, with the editor's crop and horizon.
 */
@RunWith(RobolectricTestRunner::class)
class SaveLandscapeTaskTest {
    /**
     * Built again in setUp for every test.
     */
    private lateinit var photoData: PhotoData

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        AppHolder.setApplication(app)
        // nanoTime keeps the file name unique between runs.
        val photo = File(app.cacheDir, "photo-${System.nanoTime()}.jpg")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Simulates the picker returning with RESULT_OK and the photo's file URI. The assertion
        // below requires the helper to accept it.
        val result = FenneRenHelper(app).handleActivityResult(100, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertTrue(result.success)
        photoData = PhotoData(result.landscapeInfo, result.uri)
        // The task gets the decoded bitmap as well as the URI.
        photoData.photoBitmap = bitmap
        // Every saved landscape starts out with a name.
        edit { it.name = "landscape" }
    }

    /** The editor screens change the manifest on a copy, as the info seals it. */
    private fun edit(edit: (LandscapeManifest) -> Unit) {
        val info = photoData.landscapeInfo!!
        val copy = info.manifest.copy()
        edit(copy)
        // The edited copy reaches the info only through this assignment.
        info.manifest = copy
    }

    private fun save(): LandscapeManifest {
        val task = SaveLandscapeTask(photoData, null)
        var finished = false
        // The finish listener is added on the worker thread just before start, so the finish
        // signal cannot fire before anyone is listening.
        workerThread.post {
            task.onFinishSignal.add { finished = true }
            task.start()
        }
        val deadline = System.currentTimeMillis() + 10000
        // Polls for up to 10 s. Idling the main looper lets anything the task posts to the main
        // thread run.
        while (!finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(finished)
        assertTrue(task.isSuccess())
        // The landscape info's localPath is where the zip was written. The task must have set it.
        val path = checkNotNull(photoData.landscapeInfo!!.localPath)
        ZipFile(path).use { zip ->
            assertNotNull(zip.getEntry("photo.jpg"))
            assertNotNull(zip.getEntry("mask.png"))
            val manifest = LandscapeManifest()
            manifest.deserialize(zip.getInputStream(zip.getEntry("landscape.ywlj")).reader().readText())
            return manifest
        }.also { File(path).delete() }
    }

    @Test
    fun newPhotoIsStoredWithDefaultHorizon() {
        val manifest = save()
        assertEquals("picture", manifest.type)
        // With no edit, the stored horizon level is 500.
        assertEquals(500, manifest.defaultView.horizonLevel)
    }

    @Test
    fun cropAndHorizonAreCarriedIntoTheSavedManifest() {
        edit { copy ->
            copy.defaultView.horizonLevel = 17
            val orientation = LandscapeManifest.OrientationInfo()
            orientation.pivot = Point3(20f, 12f)
            orientation.undisclosedSize = Point2(5f, 0f)
            // The pivot (20, 12) lies inside the 40x30 photo. The saved manifest must give back
            // the same pivot and undisclosed width for orientation 1.
            copy.setOrientationInfo(1, orientation)
        }

        val manifest = save()
        assertEquals(17, manifest.defaultView.horizonLevel)
        val saved = checkNotNull(manifest.getOrientationInfo(1))
        assertEquals(20f, saved.pivot.x)
        assertEquals(12f, saved.pivot.y)
        assertEquals(5f, saved.undisclosedSize.x)
    }
}
