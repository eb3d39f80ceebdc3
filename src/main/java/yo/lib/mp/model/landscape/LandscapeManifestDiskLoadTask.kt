package yo.lib.mp.model.landscape

import app.core2.getTaskScheduler
import rs.lib.mp.RsError
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.TextLoader
import rs.lib.mp.file.ZipUtils
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CoroutineTask
import i18n.Strings

class LandscapeManifestDiskLoadTask(val url: String) : CoroutineTask(getTaskScheduler()) {
    var result: LandscapeManifest? = null
        private set

    /**
     * Returns null when text is not a parsable JSON object; otherwise reads and seals a new
     * manifest.
     */
    private fun loadJson(text: String): LandscapeManifest? {
        val obj = JsonHelper.parseObjectSafe(text) ?: return null
        val manifest = LandscapeManifest()
        manifest.readJson(obj)
        manifest.seal()
        return manifest
    }

    override fun doRun() {
        log("doStart: ${url}")
        var manifestContent: String? = null

        val isFile = url.startsWith("file://")
        val isAndroidContent = url.startsWith("content://")
        val isAndroidAsset = url.startsWith("assets://")

        if (isAndroidContent) {
            val result = ZipUtils.loadFileFromUri(url, "landscape.ywlj")
            val error = result.error
            if (error != null) {
                errorFinish(error)
                return
            }
            manifestContent = result.content
        } else if (isAndroidAsset) {
            manifestContent = TextLoader.readText(url + "/landscape.ywlj")
        } else if (isFile) {
            val path = url.substring(7)
            val dirLocation = FileLocation(path)
            // A directory is read as an unpacked landscape, and a missing landscape.ywlj there
            // leaves manifestContent null, which ends in the generic error below. Any other path
            // is opened as a zip archive.
            if (dirLocation.isDirectory()) {
                val manifestLocation = FileLocation(path, "landscape.ywlj")
                if (manifestLocation.exists()) {
                    manifestContent = TextLoader.readText(manifestLocation.path)
                }
            } else {
                // a zip file
                val result = ZipUtils.loadFileFromZip(dirLocation, "landscape.ywlj")
                val error = result.error
                if (error != null) {
                    errorFinish(error)
                    return
                }
                manifestContent = result.content
            }
        } else {
            errorFinish(RsError("error", """
                Unexpected scheme
                url: "$url"
            """.trimIndent()))
            return
        }


        // Covers any branch above that produced no text.
        if (manifestContent == null) {
            errorFinish(RsError("error", Strings.get("Error")))
            return
        }
        result = loadJson(manifestContent)
        // loadJson returned null, meaning the text was not a parsable JSON object.
        if (result == null) {
            errorFinish(RsError("error", "Manifest JSON error"))
        }
    }
}
