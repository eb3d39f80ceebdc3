/*
 * Holds debug and developer settings as a singleton options node, with a nested Parallax node
 * attached as its child. Each setting is a property created by observable with its default value.
 * doReadJson assigns every property from a JSON object, and doWriteJson stores them back under the
 * same keys, so a key renamed on one side must be renamed on the other.
 */
package yo.lib.mp.model.options

import app.core2.Config
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.Point

object DebugOptions: OptionsNode("debug") {

    /**
     * Exposed as a plain Java field. It refers to the same Parallax object that init registers as
     * a child node.
     */
    @JvmField
    var parallax = Parallax

    /**
     * Serves both as the initial value of minHoursToFillScreen and as the fallback when its key is
     * absent on read.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN = 15

    var isPanelVisible by observable(false)
    var isVisibilityVisible by observable(false)
    var isFpsCounterVisible by observable(false)
    var isNanoMonitorVisible by observable(false)
    var isTomorrowVisible by observable(false)
    var isA by observable(false)
    var isB by observable(false)
    var isC by observable(false)
    var isDebugMode by observable(false)
    var isLandscapesLockingDisabled by observable(false)
    var isSplashAdsDisabled by observable(false)

    /**
     * The three nullable strings stay null unless a value is stored. On read, a missing key sets
     * them back to null.
     */
    var serverUrl by observable<String?>(null)
    var mapServerUrl by observable<String?>(null)
    var locationServiceId by observable<String?>(null)
    var minHoursToFillScreen by observable(MIN_HOURS_TO_FILL_SCREEN)

    /**
     * Property initializers run in declaration order, so parallax is already set when addChild
     * runs here.
     */
    init {
        addChild(parallax)
    }

    /**
     * Every property is assigned on each read. A key missing from json therefore resets that
     * setting to its default instead of keeping the value it had.
     */
    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = JsonHelper.getBooleanOr(json, "panel", false)
        isVisibilityVisible = JsonHelper.getBooleanOr(json, "visibility", false)
        isFpsCounterVisible = JsonHelper.getBooleanOr(json, "fpsCounter", false)
        isNanoMonitorVisible = JsonHelper.getBooleanOr(json, "nanoMonitor", false)
        isTomorrowVisible = JsonHelper.getBooleanOr(json, "tomorrowVisible", false)
        isA = JsonHelper.getBooleanOr(json, "a", false)
        isB = JsonHelper.getBooleanOr(json, "b", false)
        isC = JsonHelper.getBooleanOr(json, "c", false)
        // When "on" is absent, debug mode follows Config.logEnabled rather than false, unlike
        // every other flag here. The write side always stores "on", so a false value is kept
        // under "on".
        isDebugMode = JsonHelper.getBooleanOr(json, "on", Config.logEnabled)
        isLandscapesLockingDisabled = JsonHelper.getBooleanOr(json, "isLandscapesLockingDisabled", false)
        isSplashAdsDisabled = JsonHelper.getBooleanOr(json, "isSplashAdsDisabled", false)
        serverUrl = JsonHelper.getStringOrNull(json, "serverUrl")
        mapServerUrl = JsonHelper.getStringOrNull(json, "mapServerUrl")
        locationServiceId = JsonHelper.getStringOrNull(json, "locationServiceId")
        minHoursToFillScreen = JsonHelper.getIntOr(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    /**
     * Most flags go through putBooleanIfChanged with the same false default that read uses. The
     * strings and the int are passed to putString and putInt whatever their value, including a
     * null string.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBooleanIfChanged(parent, "panel", isPanelVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "visibility", isVisibilityVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "fpsCounter", isFpsCounterVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "nanoMonitor", isNanoMonitorVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "tomorrowVisible", isTomorrowVisible, false)
        JsonHelper.putBooleanIfChanged(parent, "a", isA, false)
        JsonHelper.putBooleanIfChanged(parent, "b", isB, false)
        JsonHelper.putBooleanIfChanged(parent, "c", isC, false)
        JsonHelper.putBoolean(parent, "on", isDebugMode)
        JsonHelper.putBooleanIfChanged(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        JsonHelper.putBooleanIfChanged(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        JsonHelper.putString(parent, "serverUrl", serverUrl)
        JsonHelper.putString(parent, "mapServerUrl", mapServerUrl)
        JsonHelper.putString(parent, "locationServiceId", locationServiceId)
        JsonHelper.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }

    /**
     * Holds the parallax settings. quality defaults to -1 and focus and speedRps default to NaN,
     * the same fallbacks its read uses when keys are absent.
     */
    object Parallax: OptionsNode("parallax") {
        var isPanelVisible by observable(false)
        var isEnabled by observable(false)
        var quality by observable(-1)
        var focus by observable(Float.NaN)
        var radius by observable(null as Point?)
        var isRadiusLocked by observable(false)
        var isSpeedVisible by observable(false)
        var speedRps by observable(Float.NaN)

        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = JsonHelper.getBooleanOr(json, "panel", false)
            isEnabled = JsonHelper.getBooleanOr(json, "enabled", false)
            quality = JsonHelper.getIntOr(json, "quality", -1)
            focus = JsonHelper.getFloatOr(json, "focus", Float.NaN)
            // Unlike every other field here, radius is only assigned when a "radius" object
            // exists. A read without that key leaves the earlier radius unchanged rather than
            // clearing it.
            val radius = JsonHelper.getObject(json, "radius")
            if (radius != null) {
                // x and y are read with getFloat, which takes no fallback value, unlike the
                // getFloatOr calls elsewhere.
                this.radius = Point(JsonHelper.getFloat(radius, "x"), JsonHelper.getFloat(radius, "y"))
            }
            isRadiusLocked = JsonHelper.getBooleanOr(json, "radiusLock", false)
            isSpeedVisible = JsonHelper.getBooleanOr(json, "speedVisible", false)
            speedRps = JsonHelper.getFloatOr(json, "speedRps", Float.NaN)
        }

        /**
         * Every field is passed to a put call, including NaN floats and a quality of -1. The one
         * exception is radius, whose nested object is only added when radius is non-null.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "panel", isPanelVisible)
            JsonHelper.putBoolean(parent, "enabled", isEnabled)
            JsonHelper.putInt(parent, "quality", quality)
            JsonHelper.putFloat(parent, "focus", focus)
            val radius = this.radius
            if (radius != null) {
                // Creates the nested "radius" object holding x and y, the same shape that
                // doReadJson looks for.
                val radiusJson = JsonHelper.addChildObject(parent, "radius")
                JsonHelper.putFloat(radiusJson, "x", radius.x)
                JsonHelper.putFloat(radiusJson, "y", radius.y)
            }
            JsonHelper.putBoolean(parent, "radiusLock", isRadiusLocked)
            JsonHelper.putBoolean(parent, "speedVisible", isSpeedVisible)
            JsonHelper.putFloat(parent, "speedRps", speedRps)
        }

    }
}
