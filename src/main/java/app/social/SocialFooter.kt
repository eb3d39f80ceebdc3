/*
 * Draws a footer with two tappable labels: on the left a social link picked at random in doInit,
 * or a photo credit for picture landscapes, and on the right the name of the forecast provider.
 * doInit subscribes to location changes, landscape switches and landscape content changes, and
 * each of these only calls invalidate, so doLayout recomputes the texts, the link targets and the
 * positions. Release events on either label open a URL on the worker thread. setHighlighted
 * changes the label color and adds a background behind the labels.
 */
package app.social

import app.core2.getWorkerThread
import app.core2.logError
import app.hud.LandscapeHudView
import app.tooltip.TooltipLabel
import i18n.Strings
import layout.LayoutContainer
import platform.Platform
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.getOnMotion
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.pixi.setMultColor
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY
import text2.FontStyle
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.floor

class SocialFooter(private val myScreen: LandscapeHudView) : LayoutContainer() {
    /**
     * Must be assigned before doInit runs, because doInit reads it to create both text fields.
     */
    lateinit var fontStyle: FontStyle
    private lateinit var socialName: String
    private lateinit var socialUrl: String
    /**
     * Target of the left label, reset by every doLayout, so it stays null until the first layout
     * and a tap before then does nothing.
     */
    private var url: String? = null
    private lateinit var location: Location
    private lateinit var landscape: Landscape
    private lateinit var leftLabel: TooltipLabel
    private lateinit var providerLabel: TooltipLabel
    private var myHighlighted = false
    /**
     * Created on first use and kept after unhighlighting, so it can be attached again later.
     */
    private var myHighlightBackground: ColorSheet? = null
    private var padding = 0

    private val landscapeListener = EventListener<Event> {
        // The footer follows the landscape view that replaced the old one. The listener is removed
        // from the old view before adding so a repeat switch event cannot attach it twice.
        val landscape = myScreen.landscape
        this.landscape.onContentChange.remove(invalidateListener)
        landscape.onContentChange.add(invalidateListener)
        this.landscape = landscape
        invalidate()
    }

    private val invalidateListener = EventListener<Event> {
        invalidate()
    }

    private val locationListener = EventListener<Event> {
        invalidate()
    }

    private val socialLinkListener: EventListener<DisplayEvent> = EventListener<DisplayEvent> {
        // Acts only on the release event, and only when it lands on the left label.
        if (!it.isRelease()) return@EventListener
        if (!leftLabel.isHit) return@EventListener
        val url = url
        if (url != null) getWorkerThread().launch { Platform.FeatureFlags.openUrl(url) }
    }

    private val weatherLinkListener: EventListener<DisplayEvent> = EventListener<DisplayEvent> {
        if (!it.isRelease()) return@EventListener
        if (!providerLabel.isHit) return@EventListener
        // With no weather link the tap is ignored silently, but a link without a url is logged.
        val weatherLink = location.weather.forecast.weatherLink ?: return@EventListener
        val url = weatherLink.url
        if (url == null) {
            logError("url missing")
            return@EventListener
        }
        getWorkerThread().post { Platform.FeatureFlags.openUrl(url) }
    }

    private val labelColor: Int
        get() {
            // The free license gives a lighter gray than a paid one, and highlighting overrides
            // both.
            var color = if (YoModel.licenseManager.isFree) {
                0xa0a0a0
            } else {
                0x505050
            }
            if (myHighlighted) {
                color = 0xAAAAAA
            }
            return color
        }

    private val highlightBackground: ColorSheet
        get() {
            var background = myHighlightBackground
            // Created once and cached: the first two vertices get one color and the last two
            // another.
            if (background == null) {
                background = ColorSheet()
                background.setVertexColor(0, 0)
                background.setVertexColor(1, 0)
                background.setVertexColor(2, -0x34000000)
                background.setVertexColor(3, -0x34000000)
                myHighlightBackground = background
            }
            return background
        }

    private fun updateProviderLabel() {
        val density = requireStage().getUiManager().getDpiScale()
        val providerId = location.weather.forecast.lastResponseLongtermProviderId
        val name = WeatherUtil.formatForecastProvider(providerId ?: "default")
        providerLabel.setText(name)
        // The provider label is tappable only when the forecast carries a link with a url.
        val enabled = location.weather.forecast.weatherLink?.url != null
        // Subscribing happens only when interactivity flips, so the listener is never added twice;
        // color and minimum height are also set only then.
        if (providerLabel.isInteractive == enabled) return
        if (enabled) {
            providerLabel.getOnMotion().add(weatherLinkListener)
        } else {
            providerLabel.getOnMotion().remove(weatherLinkListener)
        }
        providerLabel.setInteractive(enabled)
        providerLabel.buttonMode = enabled
        providerLabel.minHeight = 44 * density
        val labelColor = labelColor
        providerLabel.setMultColor(labelColor)
    }

    fun setHighlighted(highlighted: Boolean) {
        // An unchanged value returns early, so no needless relayout is queued.
        if (myHighlighted == highlighted) return
        myHighlighted = highlighted
        invalidate()
    }

    override fun doDispose() {
        val screen = myScreen
        val landscape = screen.landscapeHost
        // Undoes the four subscriptions made in doInit, using the landscape field so the currently
        // followed landscape is the one detached.
        landscape.landscapeSwitched.remove(landscapeListener)
        leftLabel.getOnMotion().remove(socialLinkListener)
        location.onChange.remove(locationListener)
        this.landscape.onContentChange.remove(invalidateListener)
    }

    override fun doInit() {
        val screen = myScreen
        // Location and landscape are captured before the labels exist; every listener only
        // invalidates, so they can fire early.
        location = screen.window.glModel.location
        location.onChange.add(locationListener)
        val landscape = screen.landscapeHost
        landscape.landscapeSwitched.add(landscapeListener)
        this@SocialFooter.landscape = landscape.getLandscape()
        this@SocialFooter.landscape.onContentChange.add(invalidateListener)
        // Pick the social link at random; Russian users get VK half of the time
        val r = RandomSource
        // q is drawn even for Russian users, but the middle branches all require a non-Russian
        // locale. A Russian user who misses the half chance falls to the last branch. For others,
        // q = 0.3 skips the first branch and takes the second, since 0.3 < 0.4.
        val q = (r.nextFloat()).toDouble()
        val ru = Strings.getLanguage(Strings.getLocale()) == "ru"
        val socialUrl: String
        val socialName: String
        if (ru && r.nextFloat() < 0.5) {
            socialName = "ВКонтакте/Skylark"
            socialUrl = "http://vk.com/skylark"
        } else if (q < 0.2 && !ru) {
            socialName = "Reddit/Skylark"
            socialUrl = "https://www.reddit.com/r/Skylark"
        } else if (q < 0.4 && !ru) {
            socialName = "Instagram/Skylark"
            val host = if (ru) "instagram.com/skylark.ru" else "instagram.com/skylark"
            socialUrl = "http://$host"
        } else if (q < 0.6 && !ru) {
            socialName = "facebook/Skylark"
            socialUrl = "http://facebook.com/skylark"
        } else if (q < 0.8 && !ru) {
            socialName = "Twitter/@Skylark"
            socialUrl = "http://twitter.com/skylark"
        } else {
            socialName = "skylark.example"
            socialUrl = "http://skylark.example?ref=android"
        }
        this.socialName = socialName
        this.socialUrl = socialUrl
        val density = requireStage().getUiManager().getDpiScale()
        val labelColor = labelColor
        // Truncated to whole pixels, so at density 1.5 the padding is 3.
        padding = (2 * density).toInt()
        val uiFontStyle = fontStyle
        var textField: TextField = TextFieldFactory.createTextField(uiFontStyle)
        textField.setMultColor(labelColor)
        leftLabel = TooltipLabel(null, textField)
        addChild(leftLabel)
        leftLabel.setInteractive(true)
        leftLabel.name = "socialLink"
        leftLabel.buttonMode = true
        var minHeight = 44 * density
        leftLabel.minHeight = minHeight
        leftLabel.getOnMotion().add(socialLinkListener)
        textField = TextFieldFactory.createTextField(uiFontStyle)
        textField.setMultColor(labelColor)
        providerLabel = TooltipLabel(null, textField)
        addChild(providerLabel)
        // Starts out tappable with its listener attached; the first updateProviderLabel removes
        // both if no weather link exists.
        providerLabel.setInteractive(true)
        providerLabel.buttonMode = true
        providerLabel.minHeight = minHeight
        providerLabel.getOnMotion().add(weatherLinkListener)
    }

    override fun doLayout() {
        if (myHighlighted) {
            val background = highlightBackground
            if (background.parent == null) {
                // Inserted at index 0 so it draws behind both labels, and sized to the whole
                // footer on every layout.
                addChildAt(background, 0)
            }
            background.setX(0f)
            background.setY(0f)
            background.setSize(getWidth(), getHeight())
        } else {
            myHighlightBackground?.let {
                it.parent?.removeChild(it)
            }
        }
        val density = requireStage().getUiManager().getDpiScale()
        val label = leftLabel
        var dy = 0 * density
        // Labels sit 2 dp lower than the center unless the layout is flat.
        if (!Platform.FeatureFlags.isFlatLayout()) {
            dy = 2 * density
        }
        var name = socialName
        // The default link is restored on every layout, so a photo credit from a previous
        // landscape does not remain.
        url = socialUrl
        val lv = myScreen.landscape
        var info = lv.info
        if (info == null) {
            val message = "landscapeInfo is null, landscape=$lv, landscape.isDisposed()=${
                lv.isDisposed
            }, landscape.isInitialised()=${
                lv.isInitialised()
            }"
            // A landscape view without info is treated as fatal, and the message records its
            // disposal and init state.
            throw RuntimeException(message)
        } else if (info.manifest.type == "picture") {
            val manifest = lv.getView().viewInfo.manifest
            val photoAuthor = manifest.photoAuthor
            // For picture landscapes with a known author, the credit replaces the social text and
            // the photo url becomes the tap target.
            if (photoAuthor != null) {
                url = manifest.photoUrl
                name = photoAuthor
            }
        }
        label.setText(name)
        label.apply()
        label.setX(floor(padding.toDouble()).toFloat())
        // Vertical centering plus the offset: height 48, dy 2 and a label height of 20 give
        // floor(24 + 2 - 10) = 16.
        label.setY(floor(height / 2 + dy - label.getHeight() / 2))
        val providerLabel = providerLabel
        // Runs before apply and measuring, so the new provider text sets the width used below.
        updateProviderLabel()
        providerLabel.apply()
        // Right-aligned: width 400, label width 120 and padding 2 give x = 278.
        providerLabel.setX(floor(width - providerLabel.getWidth() - padding))
        providerLabel.setY(floor(dy + height / 2 - providerLabel.getHeight() / 2))
    }
}
