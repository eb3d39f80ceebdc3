/*
 * Loads an atlas description as a task. doStart reads the bytes the locator points at, parses them
 * with MpFbTextureAtlas and finishes with done. On a read or parse failure it finishes with
 * errorFinish instead, leaving the result null. getResult is read after the task ends.
 */
package app.device

import app.core2.AppContext
import assets.ResourceLocator
import java.io.File
import java.io.IOException
import locator.Locator
import resource.PathLocator
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2

/**
 * Reads an atlas description file and parses it; the result is the parsed atlas.
 */
class BinAtlasLoadTask(private val locator: Locator, taskName: String) : Task2() {
    private var result: MpFbTextureAtlas? = null

    init {
        name = "$taskName, $locator"
    }

    fun getResult(): Any? = result

    override fun doStart() {
        val bytes = try {
            readBytes()
        } catch (e: IOException) {
            errorFinish(RsError(e, "atlas not read, $locator"))
            return
        }
        result = try {
            MpFbTextureAtlas.parse(bytes)
        } catch (e: RuntimeException) {
            errorFinish(RsError(e, "atlas not parsed, $locator"))
            return
        }
        done()
    }

    private fun readBytes(): ByteArray {
        return when (locator) {
            is PathLocator -> {
                val path = locator.path()
                // An absolute path is read as a file on disk; any other path is opened from the
                // app's assets.
                if (path.startsWith("/")) File(path).readBytes()
                else AppContext.context.assets.open(path).use { it.readBytes() }
            }
            is ResourceLocator -> {
                // A resource locator without its own context reads from the app's context.
                val context = locator.source() ?: AppContext.context
                context.resources.openRawResource(locator.id()).use { it.readBytes() }
            }
            else -> throw IOException("Unexpected locator $locator")
        }
    }
}
