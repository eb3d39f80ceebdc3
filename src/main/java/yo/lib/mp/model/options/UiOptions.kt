/*
 * Defines a tree of UI option nodes: UiOptions holds Hud, and Hud holds Inspector,
 * LocationSearchController and LandscapeOrganizer, each attached with addChild in an init block.
 * Each node fills its fields from a JSON object in doReadJson and puts them back in doWriteJson,
 * and property changes call invalidate, directly or through invalidateOnChange. Hud is the
 * exception: its visibility lives in YoModel.settings under "ui.hud.visible", so it reads
 * "visible" from JSON but writes nothing.
 */
package yo.lib.mp.model.options

import platform.Platform
import device.Screen
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DensityBuckets
import yo.lib.mp.model.YoModel
import kotlin.properties.Delegates.observable

object UiOptions : OptionsNode("ui") {
    @JvmField
    val hud = Hud

    init {
        addChild(hud)
    }

    object Hud : OptionsNode("hud") {
        const val VISIBLE = true

        @JvmField
        val inspector = Inspector

        @JvmField
        val locationSearchController = LocationSearchController
        @JvmField
        val landscapeOrganizer = LandscapeOrganizer

        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(landscapeOrganizer)
        }

        /**
         * Reads and writes the settings store on every access, with true when the key is absent,
         * and the setter also invalidates the node.
         */
        var isVisible: Boolean
            get() {
                return YoModel.settings.getBoolean("ui.hud.visible", VISIBLE)
            }
            set(value) {
                YoModel.settings.putBoolean("ui.hud.visible", value)
                invalidate()
            }

        override fun doReadJson(json: JsonObject?) {
            // The setting is overwritten only when the key is present, so JSON without "visible"
            // keeps whatever was stored before.
            if (JsonHelper.hasKey(json, "visible")) {
                isVisible = JsonHelper.getBooleanOr(json, "visible", VISIBLE)
            }
        }

        /**
         * Left empty because the visibility is persisted through the settings store, not this
         * JSON.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        }

        object Inspector : OptionsNode("inspector") {
            /**
             * The default is computed once, when the Inspector object is first initialized.
             */
            var isVisible by observable(isVisibleByDefault(), ::invalidateOnChange)
            var isPageChanged by observable(false, ::invalidateOnChange)

            /**
             * Treats the phone as tall when a 271-unit height scaled by the density bucket takes
             * under 45% of the screen height. For example, a scale of 3 gives 813 px: a 2000 px
             * screen gives 0.41 and returns true, while a 1600 px screen gives 0.51 and returns
             * false. Non-phones always return false here.
             */
            private fun isTallPhone(): Boolean {
                if (!Platform.isPhone) return false
                val density = DensityBuckets.scale(Screen.density)
                val windowHeight = (271 * density).toInt()
                val windowHeightInterval = windowHeight.toFloat() / Platform.screenHeight
                return windowHeightInterval < 0.45f
            }

            private fun isVisibleByDefault(): Boolean {
                return isTallPhone() || Platform.isTablet || Platform.isDesktop
            }


            override fun doReadJson(json: JsonObject?) {
                // A missing "visible" key falls back to the device-based default rather than a
                // constant.
                isVisible = JsonHelper.getBooleanOr(json, "visible", isVisibleByDefault())
                isPageChanged = JsonHelper.getBooleanOr(json, "pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                // "visible" is put every time because its default depends on the device;
                // "pageChanged" goes through putBooleanIfChanged against false.
                JsonHelper.putBoolean(parent, "visible", isVisible)
                JsonHelper.putBooleanIfChanged(parent, "pageChanged", isPageChanged, false)
            }
        }

        object LocationSearchController : OptionsNode("locationSearchController") {
            const val KEYBOARD_VISIBLE = true

            var isKeyboardVisible by observable(KEYBOARD_VISIBLE, ::invalidateOnChange)

            override fun doReadJson(json: JsonObject?) {
                isKeyboardVisible = JsonHelper.getBooleanOr(json, "keyboardVisible", KEYBOARD_VISIBLE)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonHelper.putBooleanIfChanged(parent, "keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }
        }

        object LandscapeOrganizer : OptionsNode("landscapeOrganizer") {

            var lastGeoLocationCityId: String? by observable(null, ::invalidateOnChange)

            override fun doReadJson(json: JsonObject?) {
                // The JSON key "lastGeoLocationId" differs from the property name, so both read
                // and write must use this exact key.
                lastGeoLocationCityId = JsonHelper.getStringOrNull(json, "lastGeoLocationId")
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonHelper.putString(parent, "lastGeoLocationId", lastGeoLocationCityId)
            }

        }
    }
}
