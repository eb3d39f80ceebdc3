/*
 * Shows a button naming the weather source, a station or a provider, with an antenna icon, and
 * opens the source link when it is pressed. The button is built when the panel is constructed;
 * start() attaches the press listener and the small font, and stop() detaches the listener.
 * update() hides the button while weather is missing or expired, otherwise enables it only if a
 * link URL exists and sets its label and icon.
 */
package inspector

import app.core2.getWorkerThread
import app.core2.logError
import i18n.Strings
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.setTextureFlags
import app.texture.AssetHub
import rs.lib.mp.gl.ui.Button2
import yo.lib.mp.model.weather.WeatherManager
import text2.setText
import rs.lib.mp.pixi.setVisible

class SourceLinkPanel : InspectorPart() {
    private val linkListener =  object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Presses do nothing unless the inspector is interactive and the weather has a link;
            // opening the URL is handed to the worker thread.
            if (!getInspector().isInteractive) return
            val link = getInspector().momentModel.weather.link
            if (link == null) {
                return
            }
            val url = link.url
            // url is read before posting, so the worker uses the value from press time; a null url
            // is only logged there.
            getWorkerThread().post {
                if (url == null) {
                    logError("url missing")
                    return@post
                }
                Platform.instance.openUrl(url)
            }
        }
    }
    private var icon: TextureSprite? = null
    /**
     * Fetched from the UI atlas on the first call and cached, so every update reuses the same
     * sprite.
     */
    private fun getIcon(): TextureSprite {
        if (icon == null) {
            icon = AssetHub.getInstance().getUiAtlas().requireImage("antenna").apply { setTextureFlags(2) }
        }
        return icon!!
    }

    private val button =
        Button2().apply {
            name = "yo-transparent-button"
            setup()
            sizeToContent = true
            setBackgroundColor(0)
            setPressedEffect("alpha")
            setHoverEffect("color")
            // Padding is one DPI-scaled unit on each side, and the label is capped at 50 scaled
            // units, for example 100 at a scale of 2.
            val l = Stage.getInstance().getUiManager().getDpiScale()
            setPaddingLeft(l)
            setPaddingRight(l)
            setPaddingTop(l)
            setPaddingBottom(l)
            setMinWidth(0f)
            setMinHeight(0f)
            maxLabelWidth = 50*l
        }


    override fun start() {
        button.pressSignal.add(linkListener)
        button.setFontStyle(getInspector().smallFontStyle)
    }

    override fun stop() {
        button.pressSignal.remove(linkListener)
    }

    override fun getView(): DisplayObject? {
        return button
    }

    override fun update() {
        val momentModel = getInspector().momentModel
        val weather = momentModel.weather
        val locationInfo = momentModel.location.resolveCityInfo()
        // Throws IllegalStateException when the location has no city info, even if the weather is
        // missing.
        checkNotNull(locationInfo)
        val stationInfo = locationInfo.getStationInfo()

        var visible = weather.have && !weather.isExpired()
        if (visible) {
            var providerId = weather.providerId
            var url = weather.link?.url
            var name: String? = null

            button.setEnabled(when (url) {
                null -> false
                else -> true
            })

            // A station name is used only when the weather is not substituted; otherwise the
            // provider's short name is used, and failing both, the translated "Unknown".
            if (stationInfo != null && !weather.isSubstituted()) {
                name = stationInfo.name
            } else if (providerId != null) {
                name = WeatherManager.getShortProviderName(providerId)
            }
            if (name == null) {
                name = Strings.get("Unknown")
            }
            button.getLabel().setText(name)
            button.setIcon(getIcon())
            button.validate()
        }
        // Visibility is set after the contents, so a hidden button keeps its last label and
        // enabled state.
        button.setVisible(visible)
    }
}
