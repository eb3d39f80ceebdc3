/*
 * Holds a landscape's manifest: top-level flags and pan limits, optional per-orientation pivot and
 * size data, optional UI descriptions, and a list of view manifests whose first entry is the
 * default view. readJson fills it from a JSON object. It reads the top-level node as the default
 * view, then appends any entries of the "views" array. writeJson puts the top-level fields,
 * orientation data and default view back into one map. Accessors call assertThread, and many
 * setters also call assertSeal, so a manifest is filled first and then sealed, as deserialize and
 * the loaders do; doSeal passes the seal on to every view and orientation info.
 */
package yo.lib.mp.model.landscape

import app.core2.CrashReporter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import json.JsonCasts
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Point3
import rs.lib.mp.thread.ThreadSealable
import math.ExpFunctions
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

class LandscapeManifest : ThreadSealable() {
    /**
     * Read from "version", with 1 when the key is absent; writeJson writes it back unchanged.
     */
    var version = 1
        private set
    /**
     * A new manifest starts at CURRENT_FORMAT_VERSION (2), but readJson stores 1 when
     * "formatVersion" is absent, so a JSON without that key reads as format 1.
     */
    var formatVersion = CURRENT_FORMAT_VERSION
        private set
    /**
     * readJson stores "picture" when the JSON has no "type" key, so after a read this holds a
     * non-null value until it is set again.
     */
    var type: String? = null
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
    /**
     * Maps to "allowPublish"; false when absent on read.
     */
    var isPublishingAllowed = false
    var name: String? = null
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
    @JvmField
    var isPanDownAllowed = true
    /**
     * NaN marks an unset pan limit: readJson keeps NaN when "yMinPan" or "yMaxPan" is absent, and
     * writeJson writes the value as it is.
     */
    var yMinPan = Float.NaN
    var yMaxPan = Float.NaN
    /**
     * Orientation data selected by the ints accepted in getOrientationInfo, 1 for portrait and 2
     * for landscape; null when the JSON had no matching object.
     */
    private var portraitInfo: OrientationInfo? = null
    private var landscapeInfo: OrientationInfo? = null
    @JvmField
    var drawableId = -1

    /**
     * Built by readJson from the "propertiesUi" array; null when that array is absent.
     */
    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Built by readJson from the "surpriseMenuUi" array; null when that array is absent.
     */
    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Kept non-empty: the constructor adds one view, readJson always adds the top-level view
     * before any array entries, and copy refills it from a non-empty source, so defaultView's
     * views[0] exists.
     */
    val views = ArrayList<LandscapeViewManifest>()

    init {
        views.add(LandscapeViewManifest(this))
    }

    val defaultView: LandscapeViewManifest
        get() = views[0]

    /**
     * Seals each view, then whichever orientation infos are set; null infos are skipped.
     */
    override fun doSeal() {
        val viewList = views
        for (view in viewList) {
            view.seal()
        }
        portraitInfo?.seal()
        landscapeInfo?.seal()
    }

    /**
     * Maps orientation 1 to portrait and 2 to landscape data; any other number, for example 0 or
     * 3, throws IllegalArgumentException. Returns null when that orientation has no data.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * Uses the same 1/2 mapping as getOrientationInfo and throws for other numbers; passing null
     * clears that orientation.
     */
    fun setOrientationInfo(orientation: Int, info: OrientationInfo?) {
        assertSeal()
        assertThread()
        when (orientation) {
            1 -> setPortraitInfo(info)
            2 -> setLandscapeInfo(info)
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    private fun setPortraitInfo(info: OrientationInfo?) {
        assertSeal()
        assertThread()
        this.portraitInfo = info
    }

    private fun setLandscapeInfo(info: OrientationInfo?) {
        assertSeal()
        assertThread()
        this.landscapeInfo = info
    }

    /**
     * Returns true when any view's id equals viewId; return@forEach only moves on to the next
     * view, so the whole list is scanned.
     */
    fun hasView(viewId: String): Boolean {
        assertThread()
        var viewManifest: LandscapeViewManifest? = null
        views.forEach {
            if (it.id == viewId) {
                viewManifest = it
                return@forEach
            }
        }
        return viewManifest != null
    }

    /**
     * Replaces this manifest's content from node. Missing keys fall back to defaults: type
     * "picture", allowPublish false, version 1, formatVersion 1, panDown true, NaN pan limits, and
     * null orientation and UI data. The views list is rebuilt from the top-level node plus each
     * object in "views", so a node whose array has two elements yields three views.
     */
    fun readJson(node: JsonObject) {
        assertThread()
        val type = JsonHelper.getStringOrNull(node, "type") ?: "picture"
        isPublishingAllowed = JsonHelper.getBooleanOr(node, "allowPublish", false)
        name = JsonHelper.getStringOrNull(node, "name")
        this.type = type
        version = JsonHelper.getIntOr(node, "version", 1)
        formatVersion = JsonHelper.getIntOr(node, "formatVersion", 1)
        isPanDownAllowed = JsonHelper.getBooleanOr(node, "panDown", true)
        yMinPan = JsonHelper.getFloatOr(node, "yMinPan", Float.NaN)
        yMaxPan = JsonHelper.getFloatOr(node, "yMaxPan", Float.NaN)
        setPortraitInfo(readOrientationJson(node, "portrait"))
        setLandscapeInfo(readOrientationJson(node, "landscape"))
        propertiesUi = readPropertiesUi(node, "propertiesUi")
        surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")
        // Drops the constructor's placeholder view, or views from an earlier read, so the list
        // reflects only this node.
        views.clear()
//      first read view values
        var view = LandscapeViewManifest(this)
        view.readJson(node)
        views.add(view)
//      then read views array
        val viewsJsonArray = JsonHelper.getArray(node, "views")
        if (viewsJsonArray != null) {
            val n = viewsJsonArray.size
            for (i in 0 until n) {
                val viewJson = JsonCasts.toJsonObject(viewsJsonArray[i])
                view = LandscapeViewManifest(this)
                // Only array entries get an id here, assigned before view.readJson runs; the
                // top-level default view gets none from this method.
                view.id = JsonHelper.getStringOrNull(viewJson, "id")
                view.readJson(viewJson)
                views.add(view)
            }
        }
        // Guards the views[0] access that defaultView and writeJson rely on.
        check(views.size != 0) { "myViews size is 0" }
    }

    /**
     * Writes orientationInfo as a child object named by orientation, holding "pivot" {x, y} and
     * undisclosedSize {width, height}, each value converted with ExpFunctions.floatToInt. A NaN
     * width throws RuntimeException before the size object is added, after the pivot has already
     * been written into iWriter.
     */
    private fun writeOrientationJson(orientationInfo: OrientationInfo, iWriter: MutableMap<String, JsonElement>, orientation: String) {
        assertThread()
        val j = JsonHelper.addChildObject(iWriter, orientation)
        val pivot = orientationInfo.pivot
        val pivotJ = JsonHelper.addChildObject(j, "pivot")
        JsonHelper.putInt(pivotJ, "x", ExpFunctions.floatToInt(pivot.x))
        JsonHelper.putInt(pivotJ, "y", ExpFunctions.floatToInt(pivot.y))
        if (orientationInfo.undisclosedSize.x.isNaN()) {
            throw RuntimeException("width missing")
        }
        val undisclosedSize = orientationInfo.undisclosedSize
        val uj = JsonHelper.addChildObject(j, KEY_UNDISCLOSED_SIZE)
        JsonHelper.putInt(uj, KEY_WIDTH, ExpFunctions.floatToInt(undisclosedSize.x))
        JsonHelper.putInt(uj, KEY_HEIGHT, ExpFunctions.floatToInt(undisclosedSize.y))
    }

    /**
     * Returns null when obj has no object for orientation. It also returns null when an
     * undisclosedSize object exists without "width", after logging an IllegalStateException to
     * CrashReporter instead of throwing. Pivot x and y are read as ints, 0 when absent, then
     * stored as floats.
     */
    private fun readOrientationJson(obj: JsonObject, orientation: String): OrientationInfo? {
        assertThread()
        var result: OrientationInfo? = null
        val orientationJson = JsonHelper.getByPath(obj, orientation)
        if (orientationJson != null) {
            result = OrientationInfo()
            val p = JsonHelper.getByPath(orientationJson, "pivot")
            result.pivot = Point3(JsonHelper.getIntOr(p, "x", 0).toFloat(), JsonHelper.getIntOr(p, "y", 0).toFloat())
            var size = JsonHelper.getByPath(orientationJson, KEY_UNDISCLOSED_SIZE)
            val undisclosedSize = Point2()
            if (size != null && !JsonHelper.hasKey(size, KEY_WIDTH)) {
                CrashReporter.logException(IllegalStateException("$KEY_WIDTH missing"))
                return null
            }
            // Width and height go through the same floatToInt conversion that writeOrientationJson
            // applies before writing.
            undisclosedSize.x = ExpFunctions.floatToInt(JsonHelper.getFloat(size, KEY_WIDTH)).toFloat()
            undisclosedSize.y = ExpFunctions.floatToInt(JsonHelper.getFloat(size, KEY_HEIGHT)).toFloat()
            result.undisclosedSize = undisclosedSize
        }
        return result
    }

    /**
     * Returns null when path names no array; otherwise a new LandscapePropertiesUi filled by its
     * own readJson.
     */
    private fun readPropertiesUi(obj: JsonObject, path: String): LandscapePropertiesUi? {
        assertThread()
        var result: LandscapePropertiesUi? = null
        val array: JsonArray? = JsonHelper.getArray(obj, path)
        if (array != null) {
            result = LandscapePropertiesUi()
            result.readJson(array)
        }
        return result
    }

    /**
     * Same pattern as readPropertiesUi, for the surprise menu.
     */
    private fun readSurpriseMenuUi(obj: JsonObject, path: String): LandscapeSurpriseMenuUi? {
        assertThread()
        var result: LandscapeSurpriseMenuUi? = null
        val array: JsonArray? = JsonHelper.getArray(obj, path)
        if (array != null) {
            result = LandscapeSurpriseMenuUi()
            result.readJson(array)
        }
        return result
    }

    /**
     * Writes the top-level fields, then any orientation data, then the default view into the same
     * map. Only views[0] is written, mirroring how readJson takes the default view from the
     * top-level node.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putString(map, "id", "#missing-on-purpose") // not needed, so write anything yet obviously wrong
        // false is also readJson's default for "allowPublish".
        JsonHelper.putBooleanIfChanged(map, "allowPublish", isPublishingAllowed, false)
        JsonHelper.putInt(map, "version", version)
        JsonHelper.putInt(map, "formatVersion", formatVersion)
        JsonHelper.putString(map, "type", type)
        JsonHelper.putString(map, "name", name)
        // putBooleanIfChanged with default true is given here, matching readJson, which defaults
        // "panDown" to true.
        JsonHelper.putBooleanIfChanged(map, "panDown", isPanDownAllowed, true)
        JsonHelper.putFloat(map, "yMinPan", yMinPan)
        JsonHelper.putFloat(map, "yMaxPan", yMaxPan)
        // Orientation objects are written only when set, so a null orientation stays absent and
        // readJson reads it back as null.
        portraitInfo?.let {
            writeOrientationJson(it, map, "portrait")
        }
        landscapeInfo?.let {
            writeOrientationJson(it, map, "landscape")
        }
        views[0].writeJson(map)
    }

    /**
     * Produces the same pretty JSON as serializeToString, after an extra assertThread check.
     */
    override fun toString(): String {
        assertThread()
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        val j: JsonObject = JsonObject(map)
        return JsonHelper.encodePretty(j)
    }

    /**
     * Builds a separate manifest. Orientation infos are copied through OrientationInfo.copy, and
     * the new manifest's placeholder view is cleared before each view is copied with the new
     * manifest passed to view.copy. This method does not call seal on the copy.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val result = LandscapeManifest()
        result.isPublishingAllowed = isPublishingAllowed
        result.version = version
        result.formatVersion = formatVersion
        result.type = type
        result.name = name
        result.isPanDownAllowed = isPanDownAllowed
        result.yMinPan = yMinPan
        result.yMaxPan = yMaxPan
        result.setPortraitInfo(portraitInfo?.copy())
        result.setLandscapeInfo(landscapeInfo?.copy())
        result.views.clear()
        views.forEach { view ->
            result.views.add(view.copy(result))
        }
        return result
    }

    /**
     * Unlike toString, this does not call assertThread itself, though writeJson does.
     */
    fun serializeToString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)

        val json = JsonObject(map)
        return JsonHelper.encodePretty(json)
    }

    /**
     * Parses string, replaces this manifest's content through readJson, then seals it, so
     * readJson's setters all run before seal is called.
     */
    fun deserialize(string: String) {
        val obj = JsonHelper.parseElement(string)
        readJson(JsonCasts.toJsonObject(obj))
        seal()
    }

    /**
     * Clears both orientation infos, so later writeJson output has no "portrait" or "landscape"
     * object.
     */
    fun resetDisplayModeParams() {
        assertThread()
        setLandscapeInfo(null)
        setPortraitInfo(null)
    }

    /**
     * Pivot and undisclosed size for one orientation. Both backing fields are lateinit, so reading
     * pivot or undisclosedSize before it is set throws UninitializedPropertyAccessException.
     */
    class OrientationInfo : ThreadSealable() {
        private lateinit var _pivot: Point3
        private lateinit var _undisclosedSize: Point2

        var pivot: Point3
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                _pivot = value
            }

        var undisclosedSize: Point2
            get() {
                assertThread()
                return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                _undisclosedSize = value
            }

        /**
         * Two infos are equal when pivot x and y and undisclosed width and height match after
         * ExpFunctions.floatToInt. Reading an unset field here throws, as in the getters.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is OrientationInfo) {
                return false
            }
            if (this === other) {
                return true
            }
            return ExpFunctions.floatToInt(pivot.x) == ExpFunctions.floatToInt(other.pivot.x)
                && ExpFunctions.floatToInt(pivot.y) == ExpFunctions.floatToInt(other.pivot.y)
                && ExpFunctions.floatToInt(undisclosedSize.y) == ExpFunctions.floatToInt(other.undisclosedSize.y)
                && ExpFunctions.floatToInt(undisclosedSize.x) == ExpFunctions.floatToInt(other.undisclosedSize.x)
        }

        /**
         * The hash uses the same rounded ints that equals compares.
         */
        override fun hashCode(): Int {
            var result = ExpFunctions.floatToInt(pivot.x)
            result = 31 * result + ExpFunctions.floatToInt(pivot.y)
            result = 31 * result + ExpFunctions.floatToInt(undisclosedSize.y)
            return 31 * result + ExpFunctions.floatToInt(undisclosedSize.x)
        }

        /**
         * Copies only the fields that are set, checking isInitialized so an incomplete info copies
         * without throwing. It assigns the backing fields directly, which skips the setters'
         * assertThread and assertSeal checks, and uses new point objects filled with copyFrom.
         */
        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            if (this::_pivot.isInitialized) {
                val p = Point3()
                result._pivot = p
                p.copyFrom(_pivot)
            }
            if (this::_undisclosedSize.isInitialized) {
                val u = Point2()
                result._undisclosedSize = u
                u.copyFrom(_undisclosedSize)
            }
            return result
        }
    }

    companion object {
        const val CURRENT_FORMAT_VERSION = 2

        /**
         * Keys inside each orientation's undisclosedSize object, shared by the reader and the
         * writer.
         */
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
    }
}
