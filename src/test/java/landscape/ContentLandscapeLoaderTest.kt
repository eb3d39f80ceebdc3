package landscape

import android.os.Looper
import app.core2.AppContext
import core.AppHolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Import of a landscape file: the file's manifest is read and its info registered under the
 * file's uri, which becomes the imported landscape's id; a file without a manifest imports nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ContentLandscapeLoaderTest {
    private lateinit var dir: File

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.application = app
        // Both AppContext and AppHolder are given the application before any loading starts.
        AppHolder.setApplication(app)
        // System.nanoTime in the folder name gives each test run its own folder, so no file is
        // left over from an earlier run.
        dir = File(app.cacheDir, "import-${System.nanoTime()}").apply { mkdirs() }
    }

    private fun landscapeFile(entry: String, content: String): String {
        // Each call rewrites the same imported.ylp in this test's folder.
        val file = File(dir, "imported.ylp")
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry(entry))
            it.write(content.toByteArray())
            it.closeEntry()
        }
        return "file://" + file.path
    }

    private fun load(uri: String): ContentLandscapeLoader {
        val loader = ContentLandscapeLoader(uri)
        loader.start()
        val end = System.currentTimeMillis() + 10000
        // The wait ends quietly on timeout; an unfinished loader then shows up as a failed
        // assertion rather than as an exception here.
        while (!loader.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return loader
    }

    @Test
    fun landscapeFileIsImportedUnderItsUri() {
        // The manifest goes into an entry named landscape.ywlj; its horizonLevel of 420 is
        // expected to come back under manifest.defaultView.
        val uri = landscapeFile("landscape.ywlj", """{"name":"Lake","horizonLevel":420}""")
        val loader = load(uri)
        assertEquals(uri, loader.landscapeId)
        val info = LandscapeInfoCollection.get(uri)
        assertNotNull(info)
        assertEquals("Lake", info!!.manifest.name)
        assertEquals(420, info.manifest.defaultView.horizonLevel)
    }

    @Test
    fun fileWithoutManifestFails() {
        // The zip holds only a photo.jpg entry, so there is no manifest to read.
        val loader = load(landscapeFile("photo.jpg", "not a landscape"))
        assertNotNull(loader.error)
        assertNull(loader.landscapeId)
    }
}
