/*
 * Builds the look of the app's controls. On construction it cuts shared atlas regions into
 * reusable grid and split textures, assigns six fonts sized from scale-dependent values, and
 * registers one setup object per control class, or per class and name, with the inherited
 * registry. Each setup is an inner class whose configure casts the control to its expected type,
 * then assigns skins, fonts, paddings and sizes, building new Skin and container objects around
 * the shared textures. Sizes come from uiManager.scale and the FeatureFlags device flags, read
 * each time a getter or configure runs. The texture fields are filled in init, before any setup
 * can read them.
 */
package app.ui3

import app.core2.Config
import app.hud.DefaultConfig
import app.hud.HudBar
import app.hud.WeatherReportButton
import app.moment.view.ViewSwitcher
import app.social.SocialFooter
import app.texture.AssetHub
import app.timebar.temperature.TimeBar
import app.toolbar.ToolbarView
import app.toolbar.TitleBar
import app.tooltip.Control
import app.tooltip.RsTooltip
import app.tooltip.TooltipSkin
import app.weather3.DayOverlay
import app.weather3.DayTile
import app.weather3.FrontBackContainer
import app.weather3.LimitedWeatherStub
import buttons.ButtonGroup
import rs.lib.mp.gl.ui.Button2
import layout.LayoutContainer
import controls.SetupRegistry
import layout.Skin
import controls.ToggleButton
import app.ui.UiManager
import crumbs.Breadcrumbs
import inspector.MomentInspector
import app.weather.detail.PhoneInspector
import i18n.Strings
import platform.FeatureFlags
import rs.lib.mp.gl.display.NineSliceContainer
import rs.lib.mp.gl.display.ThreeSliceContainer
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.getPivotX
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.setColor
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setMultColor
import rs.lib.mp.pixi.setPivotX
import rs.lib.mp.pixi.setScaleX
import text2.FontStyle
import text2.TextFieldFactory
import tiles.GridTiles
import tiles.SplitTexture
import ui.weather.WeatherStatePanel
import units.roundToPx
import kotlin.math.floor

/**
 * Takes uiManager as a constructor property, so it is set before init runs. This matters because
 * scale and stage, which init relies on, read it through getters.
 */
open class ControlSkins(val uiManager: UiManager) : SetupRegistry() {
    /**
     * Recomputed on every read, so a change in scale or flags shows up on the next access. Its
     * only use here is as the second FontStyle argument of setSideFont in init. The tablet case is
     * tested first, so a device flagged both tablet and compact gets 26; at scale 1.5 on a tablet
     * the raw value is 39f before roundToPx.
     */
    private val sideMargin: Int
        get() = when {
            FeatureFlags.isTablet -> (26f * scale).roundToPx()
            FeatureFlags.isCompact -> (16f * scale).roundToPx()
            else -> (24f * scale).roundToPx()
        }

    /**
     * Used only as the second FontStyle argument of setPanelFont in init. Wide and tablet devices
     * share the 21 branch; every other device gets 18, so at scale 2 the raw values are 42f and
     * 36f.
     */
    private val panelOffset: Int
        get() = when {
            FeatureFlags.isWide || FeatureFlags.isTablet -> (21f * scale).roundToPx()
            else -> (18f * scale).roundToPx()
        }

    /**
     * Used only as the second FontStyle argument of setButtonFont in init. Compact devices get 15
     * times scale and all others 17; at scale 2 that is 30f or 34f before rounding.
     */
    private val buttonHeight: Int
        get() = when {
            FeatureFlags.isCompact -> (15f * scale).roundToPx()
            else -> (17f * scale).roundToPx()
        }
    /**
     * Delegates to the UI manager on every read and is not cached. A later change to the manager's
     * scale therefore affects skins built afterwards, but not ones already handed out.
     */
    protected val scale: Float
        get() = uiManager.scale
    /**
     * Casts the manager's stage to AssetHub on every read. If the stage is some other type, the
     * cast throws ClassCastException, which would happen in init before any field is set.
     */
    val stage: TextureAtlas
        get() = (uiManager.stage as AssetHub).atlas
    /**
     * The 9-slice grid cut from the "round-rect" region. It is shared by every NineSliceContainer
     * built from it here, so it must not be changed per control.
     */
    private val roundRectSkin: GridTiles
    /**
     * The 9-slice grid from "round-tab", used for the front face of DayTile skins.
     */
    private val roundTabSkin: GridTiles
    /**
     * The 9-slice grid from "round-tab-inverted", used for the back face of DayTile skins, paired
     * with roundTabSkin in a FrontBackContainer.
     */
    private val roundTabInvertedSkin: GridTiles
    /**
     * The three-part split of "live-button-up". Each live button wraps it in its own
     * ThreeSliceContainer, so one control can be mirrored without affecting another.
     */
    private val liveButtonSkin: SplitTexture
    /**
     * The three-part split of "time-stripe-round", used as the TimeBar's stripe.
     */
    private val timeStripeSkin: SplitTexture
    /**
     * Used only as the second FontStyle argument of setTimeFont in init. The compact value is 12
     * times scale and otherwise 18, so at scale 1.5 the raw value is 18f or 27f.
     */
    protected val tabOffset: Int
        get() = when {
            FeatureFlags.isCompact -> (12f * scale).roundToPx()
            else -> (18f * scale).roundToPx()
        }
    /**
     * Used only as the second FontStyle argument of setClockFont in init. It gives 43 or 50 times
     * scale, so at scale 1 it is 43f on compact devices and 50f elsewhere.
     */
    protected val heightOffset: Int
        get() = when {
            FeatureFlags.isCompact -> (43f * scale).roundToPx()
            else -> (50f * scale).roundToPx()
        }

    /**
     * Used only as the second FontStyle argument of setTabFont in init. As with sideMargin, the
     * tablet case is checked before compact, giving 35, 29 or 42 times scale.
     */
    protected val tabWidth: Int
        get() = when {
            FeatureFlags.isTablet -> (35f * scale).roundToPx()
            FeatureFlags.isCompact -> (29f * scale).roundToPx()
            else -> (42f * scale).roundToPx()
        }
    /**
     * The four cursor textures are looked up with findRegion rather than requireRegion, so they
     * are nullable. ScrollbarSetup wraps three of them in TextureSprite.
     */
    private val cursorTexture: SubTexture?
    private val cursorShadowTexture: SubTexture?
    private val cursorGlowTexture: SubTexture?
    private val cursorDotTexture: SubTexture?

    private fun createHighlightShape(): ColorSheet {
        // Builds a new semi-transparent flat sheet on each call. It uses the same color and alpha
        // that FocusSetup gives DayOverlay, and is handed to Control highlights by
        // ForegroundSetup.
        val shape = ColorSheet()
        shape.setColor(0x7D7D7D)
        shape.setAlpha(0.55f)
        return shape
    }

    /**
     * Builds the same sheet as createHighlightShape but returns it as a DisplayObjectContainer,
     * the type LimitedWeatherStub.setFocusShape receives in ButtonLabelSetup.
     */
    private fun createFocusShape(): DisplayObjectContainer {
        val shape = ColorSheet()
        shape.setColor(0x7D7D7D)
        shape.setAlpha(0.55f)
        return shape
    }

    /**
     * Builds a rounded-rectangle background over a new NineSliceContainer. Alpha and color are
     * bound by property name, the light pair to the "background" names and the dark pair to the
     * "darkBackground" names. The skin is named "skin".
     */
    private fun createBackgroundSkin(): Skin {
        val skin = Skin(NineSliceContainer(this.roundRectSkin))
        skin.name = "skin"
        skin.setAlphaProperty("backgroundAlpha")
        skin.setColorProperty("backgroundColor")
        skin.setDarkAlphaProperty("darkBackgroundAlpha")
        skin.setDarkColorProperty("darkBackgroundColor")
        return skin
    }

    /**
     * Builds the same bindings as createBackgroundSkin but leaves the skin unnamed. It is returned
     * as a DisplayObject for setters that take a plain display object, such as setBackground and
     * setHighlight.
     */
    private fun createBackgroundDisplay(): DisplayObject {
        val skin = Skin(NineSliceContainer(this.roundRectSkin))
        skin.setAlphaProperty("backgroundAlpha")
        skin.setColorProperty("backgroundColor")
        skin.setDarkAlphaProperty("darkBackgroundAlpha")
        skin.setDarkColorProperty("darkBackgroundColor")
        return skin
    }

    /** A fresh background skin for a button, bound like the other backgrounds. */
    fun createButtonSkin(): DisplayObject = createBackgroundDisplay()

    /**
     * Sets the baseline layout shared by most Button2 setups. Callers run it first and then
     * override single values. At scale 2 the padding is 8 top and bottom and 16 at the sides, with
     * a gap of 12, a 66 by 66 button and an 88 by 88 minimum. It also binds the control's own
     * alpha and color to the "alpha" and "color" properties.
     */
    protected fun applyCommonLayout(control: Button2) {
        control.setPaddingTop((4f * scale))
        control.setPaddingBottom((4f * scale))
        control.setPaddingLeft((8f * scale))
        control.setPaddingRight((8f * scale))
        control.setGap((6f * scale))
        control.setButtonWidth((33f * scale))
        control.setButtonHeight((33f * scale))
        control.minWidth = (44f * scale)
        control.minHeight = (44f * scale)
        control.setLabelFont(getTitleFont())
        control.setAlphaProperty("alpha")
        control.setColorProperty("color")
    }

    /**
     * Builds a focus overlay on a new flat sheet. Alpha is fixed at 1 in both light and dark
     * variants, and only the light color is bound, to "focusColor"; no dark color property is set.
     */
    protected fun createFocusSkin(): Skin {
        val sheet = ColorSheet()
        val skin = Skin(sheet)
        skin.name = "skin"
        skin.setAlpha(1f)
        skin.setColorProperty("focusColor")
        skin.setDarkAlpha(1f)
        return skin
    }

    /**
     * Builds a flat-sheet skin with the palette swapped relative to createBackgroundSkin. The
     * light slots read the "darkBackground" properties and the dark slots read the plain
     * "background" ones.
     */
    protected fun createDarkSkin(): DisplayObject {
        val sheet = ColorSheet()
        val skin = Skin(sheet)
        skin.name = "skin"
        skin.setAlphaProperty("darkBackgroundAlpha")
        skin.setColorProperty("darkBackgroundColor")
        skin.setDarkAlphaProperty("backgroundAlpha")
        skin.setDarkColorProperty("backgroundColor")
        return skin
    }

    /**
     * Builds a Skin with no display object. It binds the "darkBackground" properties for both
     * variants and sets alpha to 0 after binding the alpha property. TransparentButtonSetup uses
     * it as an up skin and EmptySkinSetup as a highlight.
     */
    protected fun createEmptySkin(): Skin {
        val skin = Skin()
        skin.setAlphaProperty("darkBackgroundAlpha")
        skin.setColorProperty("darkBackgroundColor")
        skin.setAlpha(0f)
        skin.setDarkAlphaProperty("darkBackgroundAlpha")
        skin.setDarkColorProperty("darkBackgroundColor")
        return skin
    }

    /**
     * The texture fields are private, so these protected getters are how subclasses reach the
     * shared textures built in init. Each returns the same instance every time.
     */
    protected fun getLiveButtonSkin() : SplitTexture {
        return this.liveButtonSkin
    }

    protected fun getRoundRectSkin() : GridTiles {
        return this.roundRectSkin
    }

    protected fun getRoundTabInvertedSkin() : GridTiles {
        return this.roundTabInvertedSkin
    }

    protected fun getRoundTabSkin() : GridTiles {
        return this.roundTabSkin
    }

    protected fun getTimeStripeSkin() : SplitTexture {
        return this.timeStripeSkin
    }

    protected fun getCursorGlowTexture() : SubTexture? {
        return this.cursorGlowTexture
    }

    protected fun getCursorShadowTexture() : SubTexture? {
        return this.cursorShadowTexture
    }

    protected fun getCursorTexture() : SubTexture? {
        return this.cursorTexture
    }

    /**
     * Fills every non-getter field before the registrations below, so each setup's configure finds
     * them set. requireRegion is used for the regions this class cannot do without; findRegion is
     * used for the cursor set.
     */
    init {
            var roundRect = this.stage.requireRegion("round-rect")
            // The round-rect grid keeps fractional edges. At scale 1.25 the rectangle is 15, 15,
            // 5, 6.25, unrounded.
            this.roundRectSkin = GridTiles(roundRect, Rectangle((12f * scale), (12f * scale), (4f * scale), (5f * scale)))
            roundRect = this.stage.requireRegion("round-tab")
            // The tab grids apply floor to each edge. At scale 1.25 that gives 7, 7, 20, 7 instead
            // of 7.5, 7.5, 20, 7.5.
            this.roundTabSkin = GridTiles(roundRect, Rectangle(floor(6f * scale), floor(6f * scale), floor(16f * scale), floor(6f * scale)))
            roundRect = this.stage.requireRegion("round-tab-inverted")
            this.roundTabInvertedSkin = GridTiles(roundRect, Rectangle(floor(6f * scale), floor(6f * scale), floor(16f * scale), floor(6f * scale)))
            // The live button split passes "horizontal" as an extra argument, which the time
            // stripe split below leaves out.
            this.liveButtonSkin = SplitTexture(this.stage.requireRegion("live-button-up"), (15f * scale), (2f * scale), "horizontal")
            this.timeStripeSkin = SplitTexture(this.stage.requireRegion("time-stripe-round"), (14f * scale), (5f * scale))
            this.cursorTexture = this.stage.findRegion("cursor")
            this.cursorShadowTexture = this.stage.findRegion("cursor-shadow")
            this.cursorDotTexture = this.stage.findRegion("cursor-dot")
            this.cursorGlowTexture = this.stage.findRegion("cursor-glow")
            // Fonts are set after the textures so they use the scale read at this moment. The size
            // getters above are consulted only here, so later flag or scale changes do not resize
            // these fonts.
            this.setButtonFont(FontStyle(FontNames.getRegularName(), buttonHeight))
            this.setPanelFont(FontStyle(FontNames.getRegularName(), panelOffset))
            this.setTabFont(FontStyle(FontNames.getLightName(), tabWidth))
            this.setSideFont(FontStyle(FontNames.getRegularName(), sideMargin))
            this.setTimeFont(FontStyle(FontNames.getRegularName(), tabOffset))
            this.setClockFont(FontStyle(FontNames.getLightName(), heightOffset))
            // Each addSetup links a setup to a control class. The optional third argument is a
            // name that further keys the entry, as with the transparent, game, alarm, live, tv and
            // close variants of Button2.
            addSetup(DefaultControlSetup(), Button2::class)
            addSetup(TransparentButtonSetup(), Button2::class, "yo-transparent-button")
            addSetup(PanelSetup(), ToggleButton::class)
            addSetup(EmptySkinSetup(), TitleBar::class)
            addSetup(HintSetup(), HudBar::class)
            addSetup(SkinSetup(), DefaultConfig::class)
            addSetup(LabelSetup(), ToolbarView::class)
            addSetup(IconSetup(), RefreshButton::class)
            // DefaultControlSetup is reused for WeatherReportButton and ButtonGroup. Its configure
            // casts to Button2, so those classes must be Button2 instances for the cast to
            // succeed.
            addSetup(DefaultControlSetup(), WeatherReportButton::class)
            addSetup(DefaultControlSetup(), ButtonGroup::class)
            addSetup(GameButtonSetup(), Button2::class, "game-button")
            addSetup(AlarmButtonSetup(), Button2::class, "alarm-prompt-button")
            addSetup(LiveButtonSetup(), Button2::class, "yo-live-button")
            addSetup(TvButtonSetup(), Button2::class, "tv-button")
            addSetup(CloseButtonSetup(), Button2::class, "close-button")
            addSetup(TooltipSetup(), RsTooltip::class)
            // Control is registered twice, here with ForegroundSetup and again further down with
            // CursorSetup. PhoneInspector and MomentInspector are each registered once plainly and
            // once under the name "background".
            addSetup(ForegroundSetup(), Control::class)
            addSetup(NoopSetup(), DigitalClockWidget::class)
            addSetup(ListSetup(), HeaderView::class)
            addSetup(BarSetup(), ViewSwitcher::class)
            addSetup(SliderSetup(), PillButton::class)
            addSetup(CursorColorSetup(), PhoneInspector::class)
            addSetup(CursorSkinSetup(), PhoneInspector::class, "background")
            addSetup(ProgressSetup(), MomentInspector::class)
            addSetup(ProgressSkinSetup(), MomentInspector::class, "background")
            addSetup(CrumbSetup(), Breadcrumbs::class)
            addSetup(DotSetup(), SocialFooter::class)
            addSetup(ScrollbarSetup(), TimeBar::class)
            addSetup(FocusSetup(), DayOverlay::class)
            addSetup(ButtonFrameSetup(), DayTile::class)
            addSetup(ButtonLabelSetup(), LimitedWeatherStub::class)
            addSetup(CursorSetup(), Control::class)
            addSetup(BackSetup(), WeatherStatePanel::class)
            addSetup(ListItemSetup(), LandscapePanel::class)
        }

    /**
     * Has nothing to undo, because textures, fonts and setups are fixed in init and each configure
     * builds fresh objects.
     */
    override fun onReset() = Unit

    /**
     * Keyed by the name "yo-transparent-button". It lays out like a default button, but its up
     * skin is the empty, zero-alpha skin and it keeps a visible focus skin.
     */
    private inner class TransparentButtonSetup : ControlSetup() {
        /**
         * Like every configure here, it casts the control without checking the type. Registering
         * this setup against a class it does not match throws ClassCastException at configure
         * time.
         */
        override fun configure(control: LayoutContainer) {
            val button = control as Button2
            applyCommonLayout(control)
            button.setUpSkin(this@ControlSkins.createEmptySkin())
            button.setFocusSkin(this@ControlSkins.createFocusSkin())
        }
    }

    /**
     * Open so that subclasses can derive from it. It first runs applyCommonLayout and then
     * overrides the gap and the button size, so those overrides must stay after that call.
     */
    protected open inner class DefaultControlSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            val button = control as Button2
            this@ControlSkins.applyCommonLayout(control)
            control.setUpSkin(this@ControlSkins.createBackgroundSkin())
            // The square size is floored. At scale 1.5 it is 54, or floor(81) = 81 on wide
            // devices, replacing the 33 times scale set by applyCommonLayout.
            var buttonSize = floor(36f * this@ControlSkins.scale)
            if (FeatureFlags.isWide) {
                buttonSize = floor(54f * this@ControlSkins.scale)
            }
            button.setIconSpacing((4f * this@ControlSkins.scale))
            button.setGap(0f)
            button.setButtonWidth(buttonSize)
            button.setButtonHeight(buttonSize)
        }
    }

    /**
     * Gives ToggleButton the common layout and background skin, then replaces the title font set
     * by applyCommonLayout with the small font. That works only because the font call comes after
     * applyCommonLayout.
     */
    private inner class PanelSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as ToggleButton
            this@ControlSkins.applyCommonLayout(control)
            control.setUpSkin(this@ControlSkins.createBackgroundSkin())
            control.setLabelFont(this@ControlSkins.getSmallFont())
        }
    }

    /**
     * Puts the zero-alpha empty skin in a title bar's highlight slot. The cast is to Control
     * although the setup is registered for TitleBar.
     */
    private inner class EmptySkinSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as Control
            control.setHighlight(this@ControlSkins.createEmptySkin())
        }
    }

    /**
     * Builds its rounded background inline with the same bindings and name as
     * createBackgroundSkin, and adds the shared focus skin.
     */
    private inner class HintSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            val hudBar = control as HudBar
            hudBar.setAlphaName("alpha")
            hudBar.setColorName("color")
            val skin = Skin(NineSliceContainer(this@ControlSkins.roundRectSkin))
            skin.name = "skin"
            skin.setAlphaProperty("backgroundAlpha")
            skin.setColorProperty("backgroundColor")
            skin.setDarkAlphaProperty("darkBackgroundAlpha")
            skin.setDarkColorProperty("darkBackgroundColor")
            hudBar.setSkin(skin)
            hudBar.setFocusSkin(this@ControlSkins.createFocusSkin())
        }
    }

    /**
     * Gives DefaultConfig the swapped-palette dark skin.
     */
    private inner class SkinSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as DefaultConfig
            control.setSkin(this@ControlSkins.createDarkSkin())
        }
    }

    /**
     * Sets a zero edge inset and the dark skin, then passes the title font to setModel.
     */
    private inner class LabelSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as ToolbarView).let {
                it.setEdgeInset((0f * this@ControlSkins.scale))
                it.setSkin(this@ControlSkins.createDarkSkin())
                it.setModel(this@ControlSkins.getTitleFont())
            }
        }
    }

    /**
     * Reads the shared AssetHub instance rather than this class's stage, and requires both 24dp
     * icon regions to exist.
     */
    private inner class IconSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as RefreshButton).let {
                val atlas = AssetHub.instance.atlas
                it.setCircleIcon(TextureSprite(atlas.requireRegion("ic_circle_container_24dp")))
                it.setRefreshIcon(TextureSprite(atlas.requireRegion("ic_refresh_white_24dp")))
            }
        }
    }

    /**
     * Starts from the common layout, then raises the minimum height to 60 times scale and widens
     * the padding to 8 and 16. It clears the alpha and color property names so the control no
     * longer uses the "alpha" and "color" bindings set by applyCommonLayout.
     */
    private inner class GameButtonSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as Button2
            this@ControlSkins.applyCommonLayout(control)
            control.minHeight = 60f * this@ControlSkins.scale
            val verticalPadding = 8f * this@ControlSkins.scale
            control.setPaddingTop(verticalPadding)
            control.setPaddingBottom(verticalPadding)
            val horizontalPadding = 16f * this@ControlSkins.scale
            control.setPaddingLeft(horizontalPadding)
            control.setPaddingRight(horizontalPadding)
            control.setAlphaProperty(null)
            control.setColorProperty(null)
            // The label is a new text field in the title font, given a fixed tint and full alpha
            // instead of property-bound values.
            val labelField = TextFieldFactory.createTextField(this@ControlSkins.getTitleFont())
            labelField.setMultColor(16777215)
            labelField.setAlpha(1f)
            control.setLabel(labelField)
            // This skin uses fixed values rather than bound properties: the same color in both
            // variants, with alpha 0.8 in the light one and 0.6 in the dark one.
            val skin = Skin(NineSliceContainer(this@ControlSkins.getRoundRectSkin()))
            skin.name = "skin"
            skin.setAlpha(0.8f)
            skin.setColor(1130351)
            skin.setDarkColor(1130351)
            skin.setDarkAlpha(0.6f)
            control.setUpSkin(skin)
        }
    }

    /**
     * Builds the "yo-live-button" from scratch and does not call applyCommonLayout. It mirrors its
     * skins, padding and icon for right-to-left text.
     */
    private inner class LiveButtonSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            val button = control as Button2
            button.autoSize = true
            val atlas = AssetHub.instance.atlas
            // Each skin needs its own container, so the up and focus skins wrap the shared split
            // texture twice, and each is mirrored on its own.
            val container = ThreeSliceContainer(this@ControlSkins.getLiveButtonSkin())
            // mirrored for right-to-left layouts
            if (Strings.isRtl) {
                container.setScaleX(-1f)
            }
            val skin = Skin(container)
            skin.name = "skin"
            skin.setAlphaProperty("backgroundAlpha")
            skin.setColorProperty("backgroundColor")
            skin.setDarkAlphaProperty("darkBackgroundAlpha")
            skin.setDarkColorProperty("darkBackgroundColor")
            button.setAlphaProperty("alpha")
            button.setColorProperty("color")
            skin.name = "liveButton upSkin"
            button.setUpSkin(skin)
            val container2 = ThreeSliceContainer(this@ControlSkins.getLiveButtonSkin())
            if (Strings.isRtl) {
                container2.setScaleX(-1f)
            }
            val skin2 = Skin(container2)
            skin2.name = "skin"
            skin2.setAlpha(1f)
            skin2.setColorProperty("focusColor")
            skin2.setDarkAlpha(1f)
            button.setFocusSkin(skin2)
            button.setExpandable(true)
            // Sizes in this setup are truncated with toInt, which drops the fraction: at scale 1.3
            // the gap is 15.6, truncated to 15.
            button.setGap((12f * this@ControlSkins.scale).toInt().toFloat())
            var horizontalPadding: Float
            var rightPadding: Float
            var namedFont: FontStyle
            // On compact devices the vertical padding is zero and the small font is used.
            // Otherwise the padding is 10 times scale on top and bottom, both side values are 20
            // times scale, and the title font is used.
            if (FeatureFlags.isCompact) {
                val padding = 0f * this@ControlSkins.scale
                control.setPaddingTop(padding)
                control.setPaddingBottom(padding)
                horizontalPadding = 5f * this@ControlSkins.scale
                rightPadding = 8f * this@ControlSkins.scale
                namedFont = this@ControlSkins.getSmallFont()
            } else {
                button.setPaddingTop((10f * this@ControlSkins.scale).toInt().toFloat())
                button.setPaddingBottom((10f * this@ControlSkins.scale).toInt().toFloat())
                horizontalPadding = (20f * this@ControlSkins.scale).toInt().toFloat()
                rightPadding = (20f * this@ControlSkins.scale).toInt().toFloat()
                namedFont = this@ControlSkins.getTitleFont()
            }

            // Swaps the two side values for right-to-left text. On a compact device at scale 1.5,
            // left is 7 (7.5 truncated) and right is 12; under right-to-left, left becomes 12 and
            // right 7.
            control.setPaddingLeft((if (Strings.isRtl) rightPadding else horizontalPadding).toInt().toFloat())
            button.setPaddingRight((if (Strings.isRtl) horizontalPadding else rightPadding).toInt().toFloat())

            val labelField = TextFieldFactory.createTextField(namedFont)


            button.setLabel(labelField)
            button.setButtonWidth((70f * this@ControlSkins.scale).toInt().toFloat())
            button.setButtonHeight((35f * this@ControlSkins.scale).toInt().toFloat())
            button.minWidth = 30f * this@ControlSkins.scale
            button.minHeight = 75f * this@ControlSkins.scale
            // The icon is flipped and shifted right by 12 times scale for right-to-left text, and
            // shifted left by 5 times scale otherwise. These shifts are added to the pivot the
            // sprite already has.
            val icon = TextureSprite(atlas.findRegion("live-rewind"))
            button.setIcon(icon)
            if (Strings.isRtl) {
                icon.setScaleX(-1f)
                icon.setPivotX(icon.getPivotX() + (12f * this@ControlSkins.scale))
            } else {
                icon.setPivotX(icon.getPivotX() + -(5f * this@ControlSkins.scale))
            }
            // Sets a fixed tint color with tint alpha 0.
            button.setTintColor(16777215)
            button.setTintAlpha(0)
        }
    }

    /**
     * Keyed by "alarm-prompt-button". After the common layout it sets 8 times scale padding on all
     * four sides, replacing the 4 and 8 values.
     */
    private inner class AlarmButtonSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            val button = control as Button2
            this@ControlSkins.applyCommonLayout(control)
            val horizontalPadding = 8f * this@ControlSkins.scale
            val verticalPadding = 8f * this@ControlSkins.scale
            control.setPaddingLeft(horizontalPadding)
            control.setPaddingRight(horizontalPadding)
            control.setPaddingTop(verticalPadding)
            control.setPaddingBottom(verticalPadding)
            // Fixed colors rather than bound properties: the same color in both variants, at 0.4
            // alpha in light and 0.8 in dark.
            val skin = Skin(NineSliceContainer(this@ControlSkins.getRoundRectSkin()))
            skin.name = "skin"
            skin.setAlpha(0.4f)
            skin.setColor(2236962)
            skin.setDarkAlpha(0.8f)
            skin.setDarkColor(2236962)
            button.setUpSkin(skin)
        }
    }

    /**
     * Keyed by "tv-button". It sets an even 4 times scale padding and a 53 times scale square
     * button in place of the common 33, with a background and focus skin, and makes the button
     * expandable.
     */
    private inner class TvButtonSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as Button2
            this@ControlSkins.applyCommonLayout(control)
            val padding = 4f * this@ControlSkins.scale
            control.setPaddingTop(padding)
            control.setPaddingBottom(padding)
            control.setPaddingLeft(padding)
            control.setPaddingRight(padding)
            val buttonSize = 53f * this@ControlSkins.scale
            control.setButtonWidth(buttonSize)
            control.setButtonHeight(buttonSize)
            control.setLabelFont(this@ControlSkins.getTitleFont())
            control.setUpSkin(this@ControlSkins.createBackgroundDisplay())
            control.setFocusSkin(this@ControlSkins.createFocusSkin())
            control.setExpandable(true)
        }
    }

    /**
     * Skips applyCommonLayout, so this button has none of the common padding, minimum sizes or
     * title font. Its look comes only from two required atlas images and the bound properties.
     */
    private inner class CloseButtonSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as Button2
            val atlas = AssetHub.instance.atlas
            val skin = Skin(atlas.requireImage("small-circle"))
            skin.setAlphaProperty("backgroundAlpha")
            skin.setColorProperty("backgroundColor")
            control.setUpSkin(skin)
            control.setAlphaProperty("alpha")
            control.setColorProperty("color")
            control.setIcon(atlas.requireImage("small-close-icon"))
        }
    }

    /**
     * Centers the pointer horizontally by setting its pivot to half its width.
     */
    private inner class TooltipSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as RsTooltip
            val region = AssetHub.instance.atlas.findRegion("tooltip-pointer")
            val pointerSprite = TextureSprite(region)
            pointerSprite.setPivotX(pointerSprite.getWidth() / 2f)
            control.setSkin(TooltipSkin(pointerSprite))
            // The highlight color is read from the UI manager when configure runs, so tooltips set
            // up later pick up a changed value.
            val labelColor = this@ControlSkins.uiManager.colorOf("highlightColor")
            control.fontStyle = this@ControlSkins.getSmallFont()
            control.setColor2(labelColor)
        }
    }

    private inner class ForegroundSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as Control
            control.setHighlight(this@ControlSkins.createHighlightShape())
            control.setFocus(this@ControlSkins.createFocusSkin())
        }
    }

    /**
     * Registered for DigitalClockWidget. It leaves the control exactly as it is.
     */
    private inner class NoopSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
        }
    }

    /**
     * Gives HeaderView the unnamed background display and passes null to setTitle.
     */
    private inner class ListSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as HeaderView).let {
                it.setBackground(this@ControlSkins.createBackgroundDisplay())
                it.setTitle(null)
            }
        }
    }

    /**
     * Registered for Control after ForegroundSetup. It assigns a rounded background as the
     * highlight where ForegroundSetup assigns a flat shape.
     */
    private inner class CursorSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as Control
            control.setHighlight(this@ControlSkins.createBackgroundDisplay())
        }
    }

    /**
     * Requires both crumb regions from the shared atlas; a missing region fails at configure time.
     */
    private inner class CrumbSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as Breadcrumbs).let {
                val atlas = AssetHub.instance.atlas
                it.setSelectedCrumb(atlas.requireRegion("android-crumb-selected"))
                it.setCrumb(atlas.requireRegion("android-crumb"))
            }
        }
    }

    /**
     * Sets only the small font.
     */
    private inner class DotSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as SocialFooter).let {
                it.fontStyle = this@ControlSkins.getSmallFont()
            }
        }
    }

    /**
     * Builds a rounded background with the same bindings and name as createBackgroundSkin and
     * assigns it through the skin property.
     */
    private inner class BarSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as ViewSwitcher).let {
                val skin = Skin(NineSliceContainer(this@ControlSkins.getRoundRectSkin()))
                skin.name = "skin"
                skin.setAlphaProperty("backgroundAlpha")
                skin.setColorProperty("backgroundColor")
                skin.setDarkAlphaProperty("darkBackgroundAlpha")
                skin.setDarkColorProperty("darkBackgroundColor")
                it.skin = skin
            }
        }
    }

    /**
     * Non-compact devices scale both sides by 1.4. At scale 1 that is 140 by 45, becoming 196 by
     * 63, with minimums 40 larger: 236 wide and 103 high.
     */
    private inner class SliderSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as PillButton).let {
                var width = 140f * this@ControlSkins.scale
                var height = 45f * this@ControlSkins.scale
                if (!FeatureFlags.isCompact) {
                    width *= 1.4f
                    height *= 1.4f
                }
                it.setSize(width, height)
                it.minHeight = height + (40f * this@ControlSkins.scale)
                it.minWidth = width + (40f * this@ControlSkins.scale)
                it.setFontStyle(this@ControlSkins.getTemperatureFont())
            }
        }
    }

    /**
     * The plain PhoneInspector entry sets its fonts and a fixed tint.
     */
    private inner class CursorColorSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as PhoneInspector).let {
                it.fontStyle = this@ControlSkins.getSmallFont()
                it.smallFontStyle = this@ControlSkins.getSmallFont()
                it.temperatureFontStyle = this@ControlSkins.getTemperatureFont()
                it.windFontStyle = this@ControlSkins.getWindFont()
                it.setMultColor(16777215)
            }
        }
    }

    /**
     * The "background" entry repeats the font and tint work of CursorColorSetup and adds a rounded
     * background. That background binds only the light alpha and color properties and sets no dark
     * ones.
     */
    private inner class CursorSkinSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as PhoneInspector).let {
                it.fontStyle = this@ControlSkins.getSmallFont()
                it.smallFontStyle = this@ControlSkins.getSmallFont()
                it.temperatureFontStyle = this@ControlSkins.getTemperatureFont()
                it.windFontStyle = this@ControlSkins.getWindFont()
                it.setMultColor(16777215)
                val skin = Skin(NineSliceContainer(this@ControlSkins.getRoundRectSkin()))
                skin.setAlphaProperty("backgroundAlpha")
                skin.setColorProperty("backgroundColor")
                skin.name = "skin"
                it.backgroundSkin = skin
            }
        }
    }

    /**
     * The plain MomentInspector entry sets fonts only: title, small and temperature.
     */
    private inner class ProgressSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as MomentInspector
            control.fontStyle = this@ControlSkins.getTitleFont()
            control.smallFontStyle = this@ControlSkins.getSmallFont()
            control.temperatureFontStyle = this@ControlSkins.getTemperatureFont()
        }
    }

    /**
     * The "background" entry uses the same fonts as ProgressSetup and adds a rounded background
     * with only light-variant bindings.
     */
    private inner class ProgressSkinSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            control as MomentInspector
            control.fontStyle = this@ControlSkins.getTitleFont()
            control.smallFontStyle = this@ControlSkins.getSmallFont()
            control.temperatureFontStyle = this@ControlSkins.getTemperatureFont()
            val skin = Skin(NineSliceContainer(this@ControlSkins.getRoundRectSkin()))
            skin.setAlphaProperty("backgroundAlpha")
            skin.setColorProperty("backgroundColor")
            skin.name = "skin"
            control.backgroundSkin = skin
        }
    }

    /**
     * Gives TimeBar three skins, sets its height and marker sizes from the compact flag, and adds
     * the time stripe, the cursor label textures and the temperature layer's font and height.
     */
    private inner class ScrollbarSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as TimeBar).let {
                val container = NineSliceContainer(this@ControlSkins.getRoundRectSkin())
                // These rebuild calls affect only the background container; the track container
                // below does not get them.
                container.rebuildTopLeft()
                container.rebuildTopRight()
                container.rebuildBottomLeft()
                val skin = Skin(container)
                skin.name = "skin"
                skin.setAlphaProperty("backgroundAlpha")
                skin.setColorProperty("backgroundColor")
                it.setBackgroundSkin(skin)
                // The track uses a separate container around the same round-rect grid, bound only
                // to the light-variant properties.
                val track = NineSliceContainer(this@ControlSkins.getRoundRectSkin())
                val skin2 = Skin(track)
                skin2.setAlphaProperty("backgroundAlpha")
                skin2.setColorProperty("backgroundColor")
                skin2.name = "skin"
                it.setTrackSkin(skin2)
                val sheet = ColorSheet()
                val darkSkin = Skin(sheet)
                darkSkin.name = "skin"
                darkSkin.setAlphaProperty("darkBackgroundAlpha")
                darkSkin.setColorProperty("darkBackgroundColor")
                it.setDarkSkin(darkSkin)
                // On compact devices at scale 2 the bar is floor(128) = 128 high with 50 markers.
                // Elsewhere it is 170 with 80 markers, and the marker gap is 8 either way.
                var topHeight = floor(64f * this@ControlSkins.scale)
                it.setMarkerSize(floor(25f * this@ControlSkins.scale))
                it.setMarkerGap(floor(4f * this@ControlSkins.scale))
                if (!FeatureFlags.isCompact) {
                    topHeight = floor(85f * this@ControlSkins.scale)
                    it.setMarkerSize(floor(40f * this@ControlSkins.scale))
                    it.setMarkerGap(floor(4f * this@ControlSkins.scale))
                }
                it.setHeight(topHeight)
                // The stripe is added as a child of the time stripe, and the height is set on the
                // time stripe afterwards.
                val stripe = ThreeSliceContainer(this@ControlSkins.getTimeStripeSkin())
                stripe.name = "timeStripe"
                it.getTimeStripe().addChild(stripe)

                val newHeight = (if (FeatureFlags.isCompact) (15f * this@ControlSkins.scale) else (24f * this@ControlSkins.scale))

                it.getTimeStripe().setHeight(newHeight)
                val labels = it.getLabels()
                // The main and alternate markers each get their own sprite around the same cursor
                // texture, since one sprite cannot belong to two parents.
                labels.setMarkerTexture(TextureSprite(this@ControlSkins.cursorTexture))
                labels.setShadowTexture(TextureSprite(this@ControlSkins.cursorShadowTexture))
                labels.setMarkerTextureAlt(TextureSprite(this@ControlSkins.cursorTexture))
                labels.setGlowTexture(TextureSprite(this@ControlSkins.cursorGlowTexture))
                // Runs after all four textures are assigned, so it sees the complete set.
                labels.invalidateAll()
                val layer = it.getTemperatureLayer()
                layer.setTextStyle(this@ControlSkins.getTitleFont())

                // The temperature layer is 21.5 times scale high on compact devices and 24
                // otherwise.
                layer.setHeight(if (FeatureFlags.isCompact) 21.5f * this@ControlSkins.scale else 24f * this@ControlSkins.scale)
                it.getTimeStripe().setFontStyle(this@ControlSkins.getStripeFont())
            }
        }
    }

    /**
     * Gives DayOverlay the same color and alpha as createHighlightShape, set as plain values
     * instead of a shape.
     */
    private inner class FocusSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as DayOverlay).let {
                it.setOverlayColor(0x7D7D7D)
                it.setOverlayAlpha(0.55f)
            }
        }
    }

    /**
     * Sets up DayTile with a dark up skin, a two-sided overlay placeholder and fonts. It adds
     * focus skins only when tracking is disabled.
     */
    private inner class ButtonFrameSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as DayTile).let {
                it.setUpSkin(this@ControlSkins.createDarkSkin())
                // The front face binds the plain "background" properties in both variants, and the
                // back face binds the "darkBackground" ones in both. Each face therefore keeps one
                // palette whichever variant is active.
                val front = Skin(NineSliceContainer(this@ControlSkins.getRoundTabSkin()))
                val frontObj = front
                frontObj.name = "front"
                frontObj.setAlphaProperty("backgroundAlpha")
                frontObj.setColorProperty("backgroundColor")
                frontObj.setDarkAlphaProperty("backgroundAlpha")

                frontObj.setDarkColorProperty("backgroundColor")
                val back = Skin(NineSliceContainer(this@ControlSkins.getRoundTabInvertedSkin()))
                val backObj = back
                backObj.name = "back"
                backObj.setAlphaProperty("darkBackgroundAlpha")
                backObj.setColorProperty("darkBackgroundColor")
                backObj.setDarkAlphaProperty("darkBackgroundAlpha")
                backObj.setDarkColorProperty("darkBackgroundColor")
                val flipContainer = FrontBackContainer(front, back)
                flipContainer.name = "skin"
                it.setOverlayPlaceholder(flipContainer)
                // When Config.trackingEnabled is true, both the focus skin and the tint color are
                // skipped, and the tile keeps whatever it had before.
                if (!Config.trackingEnabled) {
                    val focusFront = Skin(NineSliceContainer(this@ControlSkins.getRoundTabSkin()))
                    val focusFrontObj = focusFront
                    focusFrontObj.name = "frontFocusedSkin"
                    focusFrontObj.setAlpha(1f)
                    focusFrontObj.setColorProperty("focusColor")
                    focusFrontObj.setDarkAlpha(1f)
                    // The focused back face binds only the light-variant properties.
                    val focusBack = Skin(NineSliceContainer(this@ControlSkins.getRoundTabInvertedSkin()))
                    val focusBackObj = focusBack
                    focusBackObj.name = "backFocusedSkin"
                    focusBackObj.setAlphaProperty("darkBackgroundAlpha")
                    focusBackObj.setColorProperty("darkBackgroundColor")

                    val focusContainer = FrontBackContainer(focusFront, focusBack)
                    focusContainer.name = "skin"
                    it.setFocusSkin(focusContainer)
                    it.tintColor = 16777215
                }
                it.smallFontStyle = this@ControlSkins.getSmallFont()
                it.mediumFontStyle = this@ControlSkins.getTitleFont()
            }
        }
    }

    /**
     * Gives LimitedWeatherStub the dark skin as its base and a new flat focus shape.
     */
    private inner class ButtonLabelSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as LimitedWeatherStub).let {
                it.setBaseSkin(this@ControlSkins.createDarkSkin())
                it.setFocusShape(this@ControlSkins.createFocusShape())
            }
        }
    }

    /**
     * Gives WeatherStatePanel the unnamed rounded background display.
     */
    private inner class BackSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as WeatherStatePanel).let {
                it.setBackground(this@ControlSkins.createBackgroundDisplay())
            }
        }
    }

    /**
     * Not private, unlike the other setups. It gives LandscapePanel the unnamed rounded background
     * as its up skin.
     */
    inner class ListItemSetup : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            (control as LandscapePanel).let {
                it.setUpSkin(this@ControlSkins.createBackgroundDisplay())
            }
        }
    }

    companion object
}
