package coverimage

import android.net.Uri
import app.sharing.UriInputStreamOpener
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import java.util.zip.ZipInputStream

/**
 * Reads the landscape info of a landscape file (.yla zip) from its manifest entry.
 */
class LandscapeInfoReader {
    /**
     * Null when the file can not be opened or has no manifest with views.
     */
    fun loadInfo(opener: UriInputStreamOpener, uri: Uri): LandscapeInfo? {
        val stream = opener.openInputStream2(uri) ?: return null
        ZipInputStream(stream).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: return null
                if (entry.name == LandscapeInfo.MANIFEST_FILE_NAME) {
                    val manifest = LandscapeManifestIo.loadJson(zis)
                    if (manifest.views.isEmpty()) return null
                    val info = LandscapeInfo(uri.toString())
                    info.manifest = manifest
                    return info
                }
            }
        }
    }
}
