/*
 * Holds the settings for one view of a landscape manifest: photo credits, entrance mode, rotation,
 * sky and horizon options, mask blur, size, depth and parallax maps, and water. readJson fills it
 * from a view's JSON node, writeJson emits only the editable subset, and copy clones that subset
 * onto another manifest. Most accessors call assertThread, and most setters also call assertSeal
 * before changing state. The parent manifest supplies the format version for the outline blur rule
 * and the default view's water for empty water nodes.
 */
package yo.lib.mp.model.landscape

import app.core2.CrashReporter
import app.render.Vector2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadAwareObject

/**
 * View manifest defines view-specific data.
 */
class LandscapeViewManifest(private val manifest: LandscapeManifest) : ThreadAwareObject() {
    var id: String? = null

    /**
     * NaN means no blur radius is set. The setter's range check lets NaN through because both
     * comparisons with NaN are false, and resetMaskBlur relies on this.
     */
    var maskBlurRadius = Float.NaN
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (value < 0 || value > 1) {
                throw Error("Invalid value $value")
            }
            field = value
        }

    var maskBlurScale = 1f
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (value < 0 || value > 1) {
                throw Error("Invalid value $value")
            }
            field = value
        }
    var entranceMode = 0
        private set
    /**
     * Derived value: any set blur radius forces false, and manifests with formatVersion below 2
     * always report true; otherwise the stored flag is returned. For example, a radius of 0.3
     * gives false whatever the flag holds.
     */
    var isOutlineBlurRequired: Boolean
        get() = when {
            !maskBlurRadius.isNaN() -> {
                false
            }
            manifest.formatVersion < 2 -> {
                true
            }
            else -> {
                outlineBlurRequired
            }
        }
        set(value) {
            outlineBlurRequired = value
        }
    var rotation = 0

    var wantSky = DEFAULT_WANT_SKY
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var wasSkyAutoMasked = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Horizon level, -1 when not set.
     */
    private var _horizonLevel = -1
    var horizonLevel: Int
        get() {
            assertThread()
            return _horizonLevel
        }
        set(value) {
            assertSeal()
            assertThread()
            _horizonLevel = value
            // -1 is the only allowed negative and means unset; any other negative is reported and
            // stored as 0, so -5 becomes 0.
            if (_horizonLevel < 0 && _horizonLevel != -1) {
                CrashReporter.report(IllegalArgumentException("Invalid horizon level $value"))
                _horizonLevel = 0
            }
        }

    val isHorizonLevelSet: Boolean
        get() {
            assertThread()
            return horizonLevel >= 0
        }

    private var outlineBlurRequired = false

    var description: String? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var photoAuthor: String? = null

    var photoUrl: String? = null

    var photoSource: String? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var height = -1
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
        }

    var width = -1
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) return
            field = value
        }

    var skyLevelRange: Vector2? = null
        get() {
            assertThread()
            return field
        }
        private set

    var depthInfo: DepthInfo? = null
        private set

    var parallaxInfo: ParallaxInfo? = null
        private set

    var hudConflictLevel = -1
        get() {
            assertThread()
            return field
        }
        private set

    var water: WaterConfig? = null
        private set

    /**
     * A missing entrance key means delayed, and any string other than instant or delayed throws.
     */
    private fun entranceModeFromString(mode: String?): Int {
        assertThread()
        if (mode == null) {
            return ENTRANCE_DELAYED
        }
        if ("instant" == mode) {
            return ENTRANCE_INSTANT
        }
        if ("delayed" == mode) {
            return ENTRANCE_DELAYED
        }
        throw IllegalArgumentException("unexpected mode=$mode")
    }

    /**
     * Delayed maps to null, which mirrors the missing-key default on read.
     */
    private fun entranceModeToString(mode: Int): String? {
        assertThread()
        if (entranceMode == ENTRANCE_DELAYED) {
            return null
        }
        if (entranceMode == ENTRANCE_INSTANT) {
            return "instant"
        }
        throw IllegalArgumentException("unexpected mode=$mode")
    }

    private fun parseRange(json: JsonObject?): Vector2? {
        assertThread()
        if (json == null) return null
        val min = JsonHelper.getFloat(json, "min")
        val max = JsonHelper.getFloat(json, "max")
        // Both bounds must be present; if either one reads as NaN, the whole range is dropped.
        return if (min.isNaN() || max.isNaN()) null
        else Vector2(min, max)
    }

    private fun readDepthMapJson(json: JsonObject): DepthInfo? {
        assertThread()
        val depthInfoJson = JsonHelper.getByPath(json, "depthMap") ?: return null
        val info = DepthInfo()
        info.readJson(depthInfoJson)
        return info
    }

    private fun readParallaxMapJson(json: JsonObject): ParallaxInfo? {
        assertThread()
        val parallaxInfoJson = JsonHelper.getByPath(json, "parallaxMap") ?: return null
        val info = ParallaxInfo()
        info.readJson(parallaxInfoJson)
        return info
    }

    private fun readWaterJson(element: JsonElement): WaterConfig? {
        assertThread()
        val json = JsonHelper.getObject(element, "water") ?: return null
        // An empty water object shares the default view's WaterConfig instance instead of building
        // a new one, and a missing key yields null.
        if (json.isEmpty()) return manifest.defaultView.water
        val result = WaterConfig()
        result.readJson(json)
        return result
    }

    /**
     * Only the fields assigned below carry over; id, width, height, sky range, HUD level, depth,
     * parallax and water keep their defaults in the copy. isOutlineBlurRequired is read through
     * its derived getter, so the copy stores the resolved value.
     */
    fun copy(manifestCopy: LandscapeManifest): LandscapeViewManifest {
        assertThread()
        val result = LandscapeViewManifest(manifestCopy)
        result.photoAuthor = photoAuthor
        result.photoUrl = photoUrl
        result.photoSource = photoSource
        result.description = description
        result.entranceMode = entranceMode
        result.isOutlineBlurRequired = isOutlineBlurRequired
        result.rotation = rotation
        result.wantSky = wantSky
        result.wasSkyAutoMasked = wasSkyAutoMasked
        // Assigned through the backing field, so the copy skips the setter's validation and
        // reporting.
        result._horizonLevel = _horizonLevel
        result.maskBlurRadius = maskBlurRadius
        result.maskBlurScale = maskBlurScale
        return result
    }

    fun readJson(node: JsonObject) {
        assertThread()
        description = JsonHelper.getStringOrNull(node, "description")
        photoSource = JsonHelper.getStringOrNull(node, "photoSource")
        photoAuthor = JsonHelper.getStringOrNull(node, "photoAuthor")
        photoUrl = JsonHelper.getStringOrNull(node, "photoUrl")
        entranceMode = entranceModeFromString(JsonHelper.getStringOrNull(node, "entrance"))
        isOutlineBlurRequired = JsonHelper.getBooleanOr(node, "outlineBlurRequired", false)
        rotation = JsonHelper.getIntOr(node, "rotation", 0)
        // Reset first, so that a node without the key restores the default rather than keeping an
        // earlier value.
        wantSky = true
        if (JsonHelper.hasKey(node, "wantSky")) {
            wantSky = JsonHelper.getBooleanOr(node, "wantSky", DEFAULT_WANT_SKY)
        }
        wasSkyAutoMasked = JsonHelper.getBooleanOr(node, "wasSkyAutoMasked", false)
        // Written directly, so a stored negative other than -1 is kept as is rather than reported.
        _horizonLevel = JsonHelper.getIntOr(node, "horizonLevel", -1)
        // Clamping keeps NaN as NaN, since comparisons with NaN are false, while 1.5 becomes 1 and
        // -0.2 becomes 0; as a result, the setter's range check cannot throw here.
        maskBlurRadius = JsonHelper.getFloatOr(node, "maskBlurRadius", Float.NaN)
            .coerceAtLeast(0f).coerceAtMost(1f)
        maskBlurScale = JsonHelper.getFloatOr(node, "maskBlurScale", 1f).coerceAtLeast(0f).coerceAtMost(1f)
        hudConflictLevel = JsonHelper.getIntOr(node, "hudConflictLevel", -1)
        width = JsonHelper.getIntOr(node, "width", -1)
        height = JsonHelper.getIntOr(node, "height", -1)
        skyLevelRange = parseRange(JsonHelper.getObject(node, "skyLevelRange"))
        depthInfo = readDepthMapJson(node)
        parallaxInfo = readParallaxMapJson(node)
        water = readWaterJson(node)
    }

    /**
     * Returns both blur values to their defaults, which also lets isOutlineBlurRequired fall back
     * to the version rule or the stored flag.
     */
    fun resetMaskBlur() {
        assertSeal()
        assertThread()
        maskBlurScale = 1f
        maskBlurRadius = Float.NaN
    }

    fun resetHorizonLevel() {
        assertThread()
        _horizonLevel = -1
    }

    /**
     * Wraps by one full turn, so 350 plus 30 gives 20 and 10 minus 30 gives 340.
     */
    fun rotate(delta: Int) {
        assertThread()
        rotation += delta
        if (rotation >= 360) {
            rotation -= 360
        } else if (rotation < 0) {
            rotation += 360
        }
    }

    /**
     * Writes the same subset that copy clones; width, height, sky range, HUD level, depth,
     * parallax and water are not written.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putString(map, "photoAuthor", photoAuthor)
        JsonHelper.putString(map, "photoUrl", photoUrl)
        JsonHelper.putString(map, "photoSource", photoSource)
        JsonHelper.putString(map, "description", description)
        JsonHelper.putString(map, "entrance", entranceModeToString(entranceMode))
        JsonHelper.putBooleanIfChanged(map, "outlineBlurRequired", isOutlineBlurRequired, false)
        JsonHelper.putInt(map, "rotation", rotation)
        JsonHelper.putBooleanIfChanged(map, "wantSky", wantSky, DEFAULT_WANT_SKY)
        // wasSkyAutoMasked and horizonLevel are emitted only when they differ from their defaults,
        // false and -1.
        if (wasSkyAutoMasked) JsonHelper.putBooleanIfChanged(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        if (_horizonLevel != -1) JsonHelper.putInt(map, "horizonLevel", _horizonLevel)
        // Scale is emitted only alongside a set radius, so a scale without a radius is lost on a
        // round trip.
        if (!maskBlurRadius.isNaN()) {
            JsonHelper.putFloat(map, "maskBlurRadius", maskBlurRadius)
            JsonHelper.putFloat(map, "maskBlurScale", maskBlurScale)
        }
    }

    override fun toString(): String {
        val map = mutableMapOf<String, JsonElement>()
        writeJson(map)
        return JsonHelper.encodePretty(JsonObject(map))
    }

    companion object {
        const val ENTRANCE_DELAYED = 0
        const val ENTRANCE_INSTANT = 1
        const val DEFAULT_WANT_SKY = true
        const val DEFAULT_BLUR_RADIUS = Float.NaN
    }
}
