/*
 * Builds a LandscapeInfo for a bundled landscape from its manifest JSON text: the manifest is
 * read, pan-down is disabled and the manifest sealed, and the local path is formed from the JSON
 * id.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonHelper

class NativeLandscapeDescription(var manifestJsonText: String) {
    fun createInfo(): LandscapeInfo {
        val json = JsonHelper.parseElement(this.manifestJsonText).jsonObject
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.isPanDownAllowed = false
        manifest.seal()
        var id = JsonHelper.getStringOrNull(json, "id") as String
        val info = LandscapeInfo(id)
        info.manifest = manifest
        // For example, an id made of NATIVE_ID_PREFIX plus town gives the path landscape/town;
        // other ids are used unchanged.
        if (id.indexOf(NativeLandscapeIds.NATIVE_ID_PREFIX) != -1) {
            id = id.substring(NativeLandscapeIds.NATIVE_ID_PREFIX.length)
        }
        info.localPath = "$ASSETS_PATH/$id"
        return info
    }

    companion object {
        private const val ASSETS_PATH = "landscape"
    }
}
