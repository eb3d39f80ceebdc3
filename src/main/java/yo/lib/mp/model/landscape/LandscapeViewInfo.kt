/*
 * Holds one view of a landscape: its id, its manifest once one is set, and its run-time water
 * state, all bound to a parent LandscapeInfo. Content arrives in three ways: as JSON through
 * readJson, from another view through setContent or copy, and through setManifest, which also
 * passes the manifest's water config into the WaterInfo. Water is created lazily and afterwards
 * updated in place rather than replaced.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadAwareObject
import app.util2.TextUtils2

/**
 * View info that belongs to a landscape info
 */
class LandscapeViewInfo internal constructor(
    /**
     * Parent info
     */
    val landscapeInfo: LandscapeInfo
) : ThreadAwareObject() {
    var id: String? = null

    private lateinit var _manifest: LandscapeViewManifest

    /**
     * Reading this before setManifest throws, because the backing field is lateinit; check
     * hasManifest first.
     */
    val manifest: LandscapeViewManifest
        get() = _manifest

    @JvmField
    var hasManifest = false

    /**
     * Run-time water settings of the view
     */
    var water: WaterInfo? = null

    /**
     * Creates a copy bound to the given landscape info
     */
    fun copy(landscapeInfoCopy: LandscapeInfo): LandscapeViewInfo {
        assertThread()
        val result = LandscapeViewInfo(landscapeInfoCopy)
        result.setContent(this)
        // The copy must agree with the new parent on whether a manifest is present, otherwise the
        // check throws.
        check(landscapeInfoCopy.hasManifest == result.hasManifest) { "Manifest missing" }
        return result
    }

    val isNight: Boolean
        /**
         * True for the night view
         */
        get() = id == ID_NIGHT

    fun setContent(ob: LandscapeViewInfo) {
        assertThread()
        this.id = ob.id
        if (ob.hasManifest) {
            setManifest(ob.manifest)
        }
        // An existing WaterInfo is updated in place, while a null source water clears this one.
        if (ob.water != null) {
            if (water == null) {
                water = ob.water!!.copy(this)
            } else {
                water!!.setContent(ob.water!!)
            }
        } else {
            water = null
        }
    }

    fun invalidate() {
        landscapeInfo.invalidateAll()
    }

    fun readJson(node: JsonObject) {
        this.id = JsonHelper.getStringOrNull(node, "id")
        // A missing water key leaves the current water unchanged.
        val json = JsonHelper.getObject(node, "water")
        if (json != null) {
            if (water == null) {
                water = WaterInfo(this)
            }
            water!!.readJson(json)
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", id)
        water?.writeJson(JsonHelper.addChildObject(map, "water"))
    }

    override fun toString(): String {
        val output = mutableMapOf<String, JsonElement>()
        writeJson(output)
        return JsonHelper.encodePretty(JsonObject(output)) + TextUtils2.indentText("\nmanifest...\n$manifest")
    }

    fun setManifest(value: LandscapeViewManifest) {
        assertThread()
        assertSeal()
        _manifest = value
        hasManifest = true
        // The id is taken from the manifest only when the manifest declares water.
        val water = _manifest.water
        if (water != null) {
            id = _manifest.id
            if (this.water == null) {
                this.water = WaterInfo(this)
            }
            this.water!!.config = water
        }
    }

    companion object {
        @JvmField
        var ID_NIGHT = "night"
    }
}
