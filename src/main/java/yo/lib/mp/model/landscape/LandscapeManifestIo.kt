/*
 * Reads an input stream into a LandscapeManifest; unparsable JSON yields an unsealed manifest with
 * constructor defaults and one placeholder view, not an error.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.file.StreamTextReader
import rs.lib.mp.json.JsonHelper
import java.io.InputStream

object LandscapeManifestIo {
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest {
        val contents = StreamTextReader.readStreamText(stream)
        val obj = JsonHelper.parseObjectSafe(contents)
        val manifest = LandscapeManifest()
        if (obj != null) {
            manifest.readJson(obj)
            manifest.seal()
        }
        return manifest
    }
}
