/*
 * Holds the wallpaper settings as an options tree. The root object reads and writes its own flags,
 * and four child nodes, registered in init, each handle one nested JSON section. Each observable
 * property passes every assignment to invalidateOnChange, so values loaded in doReadJson take the
 * same path as user changes. Shift is the exception: its value is kept only once set, and is
 * otherwise computed on each read.
 */
package alarm

import kotlin.properties.Delegates

import rs.lib.mp.json.getBooleanOr
import rs.lib.mp.json.getFloatOr
import rs.lib.mp.json.putBoolean
import rs.lib.mp.json.putBooleanIfChanged
import rs.lib.mp.json.putFloat

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode

import widget.WidgetSettings

object WallpaperOptions : OptionsNode("wallpaper") {
    class SoundOptions2 : OptionsNode("sound") {
        /**
         * Unlike the boolean flags, volume is written unconditionally by putFloat, so the key is
         * present after every write.
         */
        var volume by Delegates.observable(0f) { p, old, new -> invalidateOnChange(p, old, new) }

        override fun doReadJson(json: JsonObject?) {
            volume = json.getFloatOr("volume", 0f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putFloat("volume", volume)
        }

        companion object {
        }
    }

    class InspectorOptions : OptionsNode("inspector") {
        var isVisible by Delegates.observable(false) { p, old, new -> invalidateOnChange(p, old, new) }

        override fun doReadJson(json: JsonObject?) {
            isVisible = json.getBooleanOr("visible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putBooleanIfChanged("visible", isVisible, false)
        }
    }

    class ParallaxOptions : OptionsNode("parallax") {
        var isEnabled by Delegates.observable(false) { p, old, new -> invalidateOnChange(p, old, new) }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = json.getBooleanOr("enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putBooleanIfChanged("enabled", isEnabled, false)
        }
    }

    /**
     * The initial values here repeat the fallbacks in doReadJson and the third argument in
     * doWriteJson, so a change to one must be made in all three.
     */
    @JvmStatic
    var isDynamicMode by Delegates.observable(true) { p, old, new -> invalidateOnChange(p, old, new) }
    @JvmStatic
    var isCentered by Delegates.observable(true) { p, old, new -> invalidateOnChange(p, old, new) }
    @JvmStatic
    var isLocked by Delegates.observable(false) { p, old, new -> invalidateOnChange(p, old, new) }
    @JvmStatic
    var isDarkGlass by Delegates.observable(false) { p, old, new -> invalidateOnChange(p, old, new) }
    @JvmStatic
    var isDarkStatusBarBackground by Delegates.observable(true) { p, old, new -> invalidateOnChange(p, old, new) }
    @JvmField
    val parallax = ParallaxOptions()
    @JvmField
    val sound = SoundOptions2()
    @JvmField
    val shift = ShiftOptions()
    @JvmField
    val inspector = InspectorOptions()

    init {
        addChild(parallax)
        addChild(sound)
        addChild(shift)
        addChild(inspector)
    }

    /**
     * The JSON keys differ from the property names ("lock" for isLocked, "dynamic" for
     * isDynamicMode), so renaming a property leaves the stored format unchanged.
     */
    override fun doReadJson(json: JsonObject?) {
        isDynamicMode = json.getBooleanOr("dynamic", true)
        isCentered = json.getBooleanOr("centered", true)
        isLocked = json.getBooleanOr("lock", false)
        isDarkGlass = json.getBooleanOr("darkGlass", false)
        isDarkStatusBarBackground = json.getBooleanOr("darkStatusBarBackground", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        parent.putBooleanIfChanged("dynamic", isDynamicMode, true)
        parent.putBooleanIfChanged("centered", isCentered, true)
        parent.putBooleanIfChanged("lock", isLocked, false)
        parent.putBooleanIfChanged("darkGlass", isDarkGlass, false)
        parent.putBooleanIfChanged("darkStatusBarBackground", isDarkStatusBarBackground, true)
    }

    // The value is only persisted once it was set explicitly; until then a computed default applies.
    class ShiftOptions : OptionsNode("shift") {
        private var hasStoredValue = false
        private var storedEnabled = false

        /**
         * This is recomputed on every read of isEnabled, so it follows the remote config flag and
         * the widget state. For example, a flag of true with no full-screen widget gives false, a
         * flag of false gives true, and a full-screen widget gives true whatever the flag.
         */
        private fun defaultEnabled(): Boolean {
            val isFullScreenEnabledByDefault = YoModel.remoteConfig.getBoolean("wallpaper_full_screen_default")
            val hasFullScreenEnabled = WidgetSettings.getInstance().hasFullScreenWidget()
            return hasFullScreenEnabled || !isFullScreenEnabledByDefault
        }

        override fun doReadJson(json: JsonObject?) {
            // A null json or a missing "enabled" key leaves the node in default mode, and the
            // getter then ignores storedEnabled.
            hasStoredValue = json?.containsKey("enabled") == true
            storedEnabled = json.getBooleanOr("enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Leaving the key out means a value that was never set explicitly goes on following
            // the computed default after the next read.
            if (hasStoredValue) {
                parent.putBoolean("enabled", storedEnabled)
            }
        }

        var isEnabled: Boolean
            get() = if (hasStoredValue) storedEnabled else defaultEnabled()
            set(value) {
                // The comparison uses the effective value, default included, so assigning what the
                // default already yields stores nothing. For example, with a default of true,
                // setting true returns here and the node keeps tracking the default.
                if (isEnabled == value) {
                    return
                }

                hasStoredValue = true
                storedEnabled = value
                invalidate()
            }
    }
}
