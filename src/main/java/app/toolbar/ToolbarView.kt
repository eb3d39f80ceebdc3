/*
 * Lays out a horizontal toolbar, mirrored for right-to-left text: an optional nav button at the
 * leading edge, a row of buttons packed from the trailing edge, and a title stretched across the
 * space between them. The constructor sizes the buttons from the DPI scale and creates two of
 * them. A feature flag decides whether the primary button joins the trailing row or acts as the
 * nav button. It then attaches the title bar and starts the button manager and state tracker,
 * which doDispose disposes before the base dispose.
 */
package app.toolbar

import app.core2.logError
import app.hud.LandscapeHudView
import rs.lib.mp.gl.ui.Button2
import i18n.Strings
import platform.Platform
import layout.LayoutContainer
import text2.FontStyle
import app.window.AppWindow
import kotlin.math.abs
import kotlin.math.floor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.isVisible
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setInteractive

class ToolbarView(val screen: LandscapeHudView) : LayoutContainer() {
    var primaryButton: Button2
    var secondaryButton: Button2
    private var navButton: Button2? = null
    private val buttons: Array<Button2>
    var buttonSize: Int
    var gap = 14
    private var fontStyle: FontStyle? = null
    private var edgeInset = 0f
    private var topOffset = 0f
    private var title: LayoutContainer? = null
    private var skin: DisplayObject? = null
    val titleBar: TitleBar
    val buttonManager: ButtonManager
    private val stateTracker: StateTracker

    init {
        val stage = screen.requireStage()
        val scale = stage.uiManager.dpiScale
        // The base size is 48 scaled by DPI, so a scale of 2.0 gives 96 px; large screens use 70
        // instead, giving 140 px.
        buttonSize = (48 * scale).toInt()
        if (Platform.FeatureFlags.isLargeScreen()) {
            buttonSize = (70 * scale).toInt()
        }

        primaryButton = Button2().apply {
            name = "yo-transparent-button"
            this@ToolbarView.addChild(this)
        }
        secondaryButton = Button2().apply {
            name = "yo-transparent-button"
            this@ToolbarView.addChild(this)
        }
        if (Platform.FeatureFlags.isNavButtonMode()) {
            // In nav mode the primary button becomes the leading-edge nav button and is left out
            // of the trailing row, so it is positioned only once.
            navButton = primaryButton
        }

        // doLayout walks this array from its end, so the last entry sits nearest the trailing
        // edge; with both buttons present, primary is outermost.
        buttons = ArrayList<Button2>().also {
            it.add(secondaryButton)
            if (!Platform.FeatureFlags.isNavButtonMode()) {
                it.add(primaryButton)
            }
        }.toTypedArray()

        titleBar = TitleBar(this)
        setTitle(titleBar)
        buttonManager = ButtonManager(this)
        buttonManager.start()
        stateTracker = StateTracker(this)
        stateTracker.start()
    }

    fun setTitle(value: LayoutContainer?) {
        // Only one title is accepted, and later calls just log. On the first call a null value
        // makes checkNotNull throw.
        if (title != null) {
            logError("title is already added")
            return
        }
        val newTitle = checkNotNull(value)
        title = newTitle
        addChild(newTitle)
        invalidate()
    }

    override fun doDispose() {
        buttonManager.dispose()
        stateTracker.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        val stage = stage ?: return
        if (width == 0f) {
            return
        }
        val availableHeight = height - topOffset
        val rtl = Strings.isRtl
        val scale = stage.uiManager.dpiScale

        val skinValue = skin
        if (skinValue != null) {
            skinValue.x = 0f
            skinValue.y = 0f
            DisplayUtil.setSizeOf(skinValue, width, height)
        }

        val ltrSign = if (rtl) -1f else 1f
        // In RTL the cursor starts at width minus the inset and moves left; in LTR it starts at
        // the floored inset and moves right.
        val startX = if (rtl) width - edgeInset else floor(edgeInset.toDouble()).toFloat()
        var x = startX.toInt()

        navButton?.let {
            if (it.isVisible()) {
                it.validate()
                it.setHeight(availableHeight)
                it.x = if (rtl) x - it.width else x.toFloat()
                // The button is centred in the area below topOffset: with topOffset 10,
                // availableHeight 60 and height 40, y = floor(10 + 30 - 20) = 20.
                it.y = Math.floor((topOffset + (availableHeight / 2f - it.height / 2f)).toDouble()).toFloat()
                x += (it.width * ltrSign).toInt()
            }
        }
        // Buttons are placed from the trailing edge towards the title
        var rightX = if (rtl) 0 else width.toInt()
        val gapScaled = (scale * 0).toInt()
        for (i in buttons.indices) {
            val button = buttons[buttons.size - 1 - i]
            if (button.isVisible()) {
                button.setHeight(availableHeight)
                button.validate()
                // In LTR the edge moves left first so the button's right side meets it; with width
                // 400 and a 96-wide button, x and rightX both become 304.
                if (!rtl) {
                    rightX -= button.width.toInt()
                }
                button.x = rightX.toFloat()
                if (rtl) {
                    rightX += button.width.toInt()
                }
                rightX -= (gapScaled * ltrSign).toInt()
                button.y = topOffset
            }
        }

        title?.let {
            it.validate()
            // The title fills the span between the two cursors, and abs covers RTL where rightX is
            // less than x: x 16 and rightX 304 give width 288.
            it.width = abs(rightX - x).toFloat()
            it.setHeight(availableHeight)
            it.validate()
            // In RTL rightX is the left bound of the free span, so the title starts there.
            it.x = (if (rtl) rightX else x).toFloat()
            it.y = Math.floor((topOffset + availableHeight / 2f - it.height / 2f).toDouble()).toFloat()
        }
    }

    override fun doSetInteractive(value: Boolean) {
        super.doSetInteractive(value)
        // The nav button is handled separately because in nav mode it is not in buttons.
        navButton?.setInteractive(value)
        for (button in buttons) {
            button.setInteractive(value)
        }
    }

    fun setSkin(value: DisplayObject) {
        skin?.let { removeChild(it) }
        skin = value
        // Index 0 keeps the skin behind every other child, and the old skin is removed first.
        addChildAt(value, 0)
        invalidate()
    }

    fun setModel(value: FontStyle?) {
        fontStyle = value
    }

    fun setEdgeInset(value: Float) {
        edgeInset = value
    }

    fun setTopOffset(value: Float) {
        topOffset = value
    }

    val appWindow: AppWindow
        get() = screen.win
}
