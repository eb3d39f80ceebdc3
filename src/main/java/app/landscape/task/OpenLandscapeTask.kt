/*
 * Opens a landscape from a URI and reports the outcome in status. doInit finds the LandscapeInfo
 * keyed by the URI string, or creates and registers one. If that info has no manifest yet, doInit
 * adds a child task. The child reads the URI as a zip and parses the first entry whose name ends
 * in "ywlj" as a JSON manifest. When the child finishes, a parsed manifest is attached to the info
 * and refreshState fills in status, so callers read status only after the task ends.
 */
package app.landscape.task

import android.content.Context
import android.net.Uri
import analytics.ErrorLog
import app.core.AppHost
import log.Logger
import result.OpenLandscapeResult
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import app.sharing.UriInputStreamOpener
import app.util2.MiscHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class OpenLandscapeTask(private val uri: Uri) : CompositeTask() {
    private val appContext: Context
        get() = AppHost.geti().context
    /**
     * Assigned in doInit; refreshState tests isInitialized because it reads this field.
     */
    private lateinit var landscapeInfo: LandscapeInfo

    var status: OpenLandscapeResult = OpenLandscapeResult()
        private set

    private inner class ManifestLoadTask : ResultTask<LandscapeManifest?>() {
        private var manifest: LandscapeManifest? = null

        override fun doRun() {
            manifest = loadManifest()
        }

        override val result: LandscapeManifest?
            get() = manifest
    }

    /**
     * Returns the parsed manifest, or null when the stream cannot be opened, no entry matches, or
     * reading fails.
     */
    private fun loadManifest(): LandscapeManifest? {
        MiscHelper.checkNotWorkerThread()
        val stream = UriInputStreamOpener.helper.openInputStream(appContext, uri)
        if (stream == null) {
            // A stream that cannot be opened is the only case that sets failReason, here to -1.
            status = OpenLandscapeResult()
                .apply {
                    success = false
                    failReason = -1
                }
            return null
        }

        val zipInputStream = ZipInputStream(stream)
        try {
            var entry: ZipEntry?
            while (zipInputStream.nextEntry.also { entry = it } != null) {
                val name = entry!!.name
                if (name.endsWith("ywlj")) {
                    // The return value is computed before the finally block closes the zip, so
                    // loadJson reads from an open stream.
                    return LandscapeManifestIo.loadJson(zipInputStream)
                }
                zipInputStream.closeEntry()
            }
        } catch (e: Exception) {
            ErrorLog.exception(e)
            status = OpenLandscapeResult()
                .apply {
                    success = false
                }
            return null
        } finally {
            zipInputStream.close()
        }
        // When no entry matches, status is left unchanged; refreshState then reports failure
        // because the info still has no manifest.
        return null
    }

    private fun refreshState() {
        val result = status
        result.success = true
        // Success needs a manifest on the info; isContentUri is true only for the "content"
        // scheme.
        if (this::landscapeInfo.isInitialized && landscapeInfo.hasManifest) {
            result.fatalError = false
            result.isContentUri = uri.scheme == "content"
        } else {
            result.success = false
        }
    }

    override fun doInit() {
        Logger.d("OpenLandscapeTask", "opening $uri ...")
        val id = uri.toString()

        landscapeInfo = LandscapeInfoCollection.get(id) ?: LandscapeInfo(id)
        // The info is registered only when missing, so opening the same URI again reuses one
        // shared info.
        if (LandscapeInfoCollection.get(id) == null) {
            LandscapeInfoCollection.put(landscapeInfo)
        }
        val result = status
        result.info = landscapeInfo
        // A manifest already on the info skips loading, so status is filled at once.
        if (landscapeInfo.hasManifest) {
            refreshState()
            return
        }
        val task = ManifestLoadTask()
        task.onFinishSignal.add {
            task.result?.let { manifest ->
                landscapeInfo.manifest = manifest
            }
            refreshState()
        }

        add(task)
    }
}
