/*
 * Lays out a moment model's weather and day details as horizontally paged columns under a centred
 * temperature view. Parts are built by name through FACTORIES, cached in partsByName and attached
 * to a page the first time doLayout reaches them; visible views are stacked in rows, and a page
 * closes at a row limit derived from padding. Model, unit and string changes call updateParts,
 * which updates started parts and invalidates, so the next doLayout redistributes the rows. doInit
 * must run before layout or disposal touches the lateinit page and temperature part, and listeners
 * live only between stage add and remove.
 */
package inspector

import text2.FontStyle
import text2.TextField
import platform.Platform
import app.core2.CrashReporter
import app.graphics.HorizontalLayout
import units.UnitSystems
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.getThreadController
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.getY
import app.ui3.DigitalClockWidget
import i18n.Strings
import layout.LayoutContainer
import app.moment.view.MomentView
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import rs.lib.mp.pixi.setY
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setWidth
import rs.lib.mp.pixi.getHeight

class MomentInspector(momentModel: MomentModel) : MomentView(momentModel) {

    /**
     * Lateinit, so they must be assigned before any part reads them; DayLengthPart and
     * DescriptionPart build their text fields with fontStyle.
     */
    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle

    /** Set by the tablet screens, whose inspector stands on its own and may be folded open. */
    var isTablet = false
    var isExpandable = false
    private var textColor = 0xffffff

    /** The skin behind the whole inspector, as the control skins give it: the header child. */
    var backgroundSkin: DisplayObjectContainer?
        get() = headerChild
        set(value) {
            // doLayout resizes headerChild to the inspector's full width and computed height, so a
            // skin set here is stretched over the whole inspector on each layout.
            headerChild = value
        }

    /** The colour and alpha of the parts' text: the stage style's. */
    fun getTextColor(): Int = color

    fun getTextAlpha(): Float = styleAlpha
    /**
     * Page 0: holds the temperature view and the first page of rows.
     */
    private lateinit var mainPage: LayoutContainer
    /**
     * Filled lazily by getPart, one part per name; parts stay across layouts and are disposed only
     * in doBeforeChildrenDispose.
     */
    private val partsByName = HashMap<String, InspectorPart>()
    private val clipRect = Rectangle()
    private var headerPart: InspectorPart? = null
    private lateinit var temperaturePart: TemperaturePart
    /**
     * A location change re-reads the provider and returns, since updateWeatherSource already calls
     * updateParts; weather or day changes only update the parts' data.
     */
    private val deltaListener = EventListener<DeltaEvent> { e ->
        val delta = e.delta as MomentModelDelta
        val all = delta.all

        if (all || delta.location != null) {
            updateWeatherSource()
            return@EventListener
        }
        if (all || delta.weather || delta.day) {
            updateParts()
        }
    }
    /**
     * Unit changes alter formatted values; updateParts is posted to the thread controller instead
     * of being run directly.
     */
    private val settingsListener = EventListener<Event> {
        getThreadController().post {
            updateParts()
        }
    }
    private val providerListener = EventListener<Event> {
        getThreadController().post {
            updateParts()
        }
    }
    /**
     * Scrolls the pages to the layout state's position, floored to whole pixels by setContentX.
     */
    private val positionListener = EventListener<Any> {
        setContentX(layoutState.getPosition())
    }
    /**
     * The theme's page indicator follows the page only while showing, but visibilityChanged is
     * dispatched on every page change.
     */
    private val updateListener = EventListener<Any> {
        if (getShowing()) {
            theme.setSelectedPage(layoutState.getCurrentPage())
        }
        visibilityChanged.dispatch(null)
    }

    init {
        name = "inspector"
        // padding also sets rows per page in doLayout: the first page holds padding - 1 rows (one
        // more when ready), later pages padding + 1, so 6 gives 5 and 7 rows, 8 gives 7 and 9.
        padding = 6
        if (Platform.FeatureFlags.isEnabled()) {
            padding = 8
        }
    }

    /**
     * A name missing from FACTORIES fails with IllegalStateException; each call builds a new part,
     * so the cache in getPart is what keeps one part per name.
     */
    private fun createPart(name: String): InspectorPart {
        val f = FACTORIES[name] ?: throw IllegalStateException("Required value was null.")
        return f.invoke()
    }

    private fun getPart(name: String): InspectorPart {
        var part = partsByName[name]
        if (part == null) {
            part = createPart(name)
            partsByName[name] = part
        }
        return part
    }

    /**
     * The provider part gets a slot on the first page for OWM only.
     */
    private fun updateWeatherSource() {
        // ready is true only for the "owm" provider id of the last current-weather response, and
        // gives the first page one extra row.
        ready = momentModel.location.weather.current.lastResponseProviderId == "owm"

        updateParts()
    }

    /**
     * temperaturePart is updated unconditionally because doInit attaches it; other parts only once
     * doLayout has attached them. invalidate marks the view for relayout, since visibility and
     * sizes may have changed.
     */
    private fun updateParts() {
        temperaturePart.update()
        for (part in partsByName.values) {
            if (part.isStarted) {
                part.update()
            }
        }
        invalidate()
    }

    override fun doBeforeChildrenDispose() {
        // Guards the listeners and temperaturePart that doInit sets up; the lateinit part would
        // throw otherwise.
        if (isInitialized) {
            layoutState.onPageChange.remove(updateListener)
            layoutState.onPositionChange.remove(positionListener)
            layoutState.dispose()
            temperaturePart.dispose()
        }
        // Parts never attached are not disposed; the map is cleared either way.
        for (part in partsByName.values) {
            if (part.isStarted) {
                part.dispose()
            }
        }
        partsByName.clear()
        super.doBeforeChildrenDispose()
    }

    override fun doInit() {
        super.doInit()
        val stage = requireStage()
        val dpiScale = stage.getUiManager().getDpiScale()

        (scrolledContainer.layout as HorizontalLayout).setPadding(8 * dpiScale)
        layoutState.onPositionChange.add(positionListener)
        layoutState.onPageChange.add(updateListener)
        // Paging moves one page per step, starting at the first page.
        layoutState.pageStep = 1
        layoutState.setPosition(0f)
        mainPage = LayoutContainer()
        temperaturePart = TemperaturePart()
        temperaturePart.attach(this, mainPage)
        // Added to subViews first, so mainPage is column 0 in doLayout.
        subViews.add(mainPage)

        scrolledContainer.addChild(mainPage)
        // doLayout derives the page width from this scaled width.
        setWidth(275f * dpiScale)
        val containerHeight = dpiScale * 100f
        scrolledContainer.setSize(scrolledContainer.getWidth(), containerHeight)
    }

    override fun doLayout() {
        if (!isInitialized) {
            return
        }
        // Worked numbers at dpiScale 2 and width 550: partsGap 8, pageGap 50, viewWidth 518,
        // verticalStep 8.
        val dpiScale = requireStage().getUiManager().getDpiScale()
        // horizontal inset of the part views
        val partsGap = 4 * dpiScale
        val pageGap = 25 * dpiScale
        // page width
        val viewWidth = getWidth() - 16 * dpiScale
        // vertical gap between part views
        val verticalStep = (4 * dpiScale).toInt()
        var x: Float
        var y = 0f

        // the header is centered on top
        if (headerPart != null) {
            val headerView = headerPart!!.getView()
            headerView.setX(viewWidth / 2 - DisplayUtil.getWidthOf(headerView) / 2)
            headerView.setY(0f)
            y += DisplayUtil.getHeightOf(headerView) + verticalStep
        }
        val tp = temperaturePart.getView()
        x = viewWidth / 2 - DisplayUtil.getWidthOf(tp) / 2
        // Pulls the temperature view up by 4 scaled units; it is moved only while mainPage is its
        // parent, but the rows start from its current bottom either way.
        y += -4 * dpiScale
        if (tp.parent === mainPage) {
            tp.setX(floor(x.toDouble()).toFloat())
            tp.setY(floor(y.toDouble()).toFloat())
        }
        y = tp.getY() + DisplayUtil.getHeightOf(tp)
        // iterX is the page being filled, iterY the row within it, maxHeight the lowest row bottom
        // plus step over all pages.
        var iterY = 0
        var iterX = 0
        var maxHeight = 0f
        // row index after which the current page is closed
        var columnIndex = padding - 2

        // The extra first-page row is the slot the provider part takes.
        if (ready) {
            columnIndex += 1
        }

        var partNames = FULL_PARTS_NAMES
        // The same feature flag that raises padding to 8 picks the shorter list.
        if (Platform.FeatureFlags.isEnabled()) partNames = COMPACT_PARTS_NAMES

        // Created even when the list lacks it, so the identity checks below can compare against
        // it; it is attached only when placed.
        val provider = getPart("provider")
        val n = partNames.size
        var isProviderInserted = false
        var column: LayoutContainer? = null
        var i = 0
        // With padding 6, ready true, the full list and every view visible: description to water
        // fill rows 0 to 4, the provider takes row 5 and closes page 0, humidity to updateTime
        // fill page 1, the listed provider is skipped, sunRiseSet and dayLength fill rows 5 and 6
        // and close it, and moonPhase lands alone on page 2.
        while (i < n) {
            val insertProvider = ready && iterX == 0 && iterY == columnIndex
            var part = getPart(partNames[i])
            if (!insertProvider) {
                // the provider was already placed earlier
                if (part === provider && isProviderInserted) {
                    i++
                    continue
                }
            } else if (!isProviderInserted) {
                // the provider takes this slot, the current name is handled on the next pass
                i--
                part = provider
                isProviderInserted = true
            }

            // Pages are reused by index from earlier layouts; a new one goes into both
            // scrolledContainer and subViews so the trailing cleanup can find it.
            if (iterX < subViews.size) {
                column = subViews.get(iterX)
            } else {
                column = LayoutContainer()
                scrolledContainer.addChild(column)
                subViews.add(column)
            }
            // A part is attached to the page where doLayout first meets it; later layouts move its
            // view instead of reattaching.
            if (!part.isStarted) {
                part.attach(this, column)
            }
            val view = part.getView()
            // Hidden views take no row: iterY and y stay as they are, so the next part fills the
            // slot.
            if (view.isVisible) {
                val p = view.parent
                if (p == null) {
                    throw RuntimeException("view.parent is null, view=" + view + ", part=" + part + ", attached=" + part.isStarted)
                }
                // Moves the view when rows above changed and shifted it to another page since the
                // last layout.
                if (p !== column) {
                    p.removeChild(view)
                    column.addChild(view)
                }
                // Validating first makes the width and height read below current.
                if (view is LayoutContainer) {
                    view.validate()
                }
                val xValue: Float
                // Right-to-left text right-aligns the view: with viewWidth 259, view width 100 and
                // partsGap 4, x is 155.
                if (!Strings.rightToLeft) {
                    xValue = partsGap
                    view.setX(floor(xValue.toDouble()).toFloat())
                } else {
                    val vw = DisplayUtil.getWidthOf(view)
                    xValue = viewWidth - vw - partsGap
                    view.setX(floor(xValue.toDouble()).toFloat())
                }
                view.setY(y)
                // Height is truncated to whole units and never negative.
                val partBottom = y + Math.max(0, DisplayUtil.getHeightOf(view).toInt())
                val nextY = partBottom + verticalStep
                maxHeight = max(maxHeight, nextY)
                // A page closes at its row limit unless this is the last name, so the last page
                // stays open and is sized after the loop; later pages get the limit padding.
                if (iterY == columnIndex && i + 1 < n) {
                    column.setSize(viewWidth, partBottom)
                    column.validate()
                    columnIndex = padding
                    iterX += 1
                    iterY = 0
                    // the next page starts from the top
                    y = verticalStep.toFloat()
                } else {
                    iterY += 1
                    y = nextY
                }
            }
            i++
        }

        val columnHeight = maxHeight
        // The loop assigns column on every pass and both lists are non-empty, so column is set;
        // the last page takes maxHeight, the tallest row bottom plus step over all pages.
        column!!.setSize(viewWidth, columnHeight)
        column.validate()
        // remove the pages left over after the last used one
        i = iterX + 1
        var subViewsNumber = subViews.size
        // Removes every page after iterX; the i-- and i++ pair keeps i in place while the list and
        // count shrink.
        while (i < subViewsNumber) {
            val extra = subViews.get(i)
            scrolledContainer.removeChild(extra)
            // Removing mainPage is recorded to CrashReporter but not prevented.
            if (mainPage === extra) {
                CrashReporter.recordException(IllegalStateException("main page removed"))
            }
            subViews.removeAt(i)
            i--
            subViewsNumber--
            i++
        }
        // The layout state maps positions to pages from count, gap and width; the same gap spaces
        // the columns.
        layoutState.setPageCount(subViews.size)
        layoutState.setPageGap(pageGap)
        layoutState.setPageWidth(viewWidth)
        (scrolledContainer.layout as HorizontalLayout).setItemSpacing(pageGap)
        scrolledContainer.invalidate()
        scrolledContainer.validate()
        // Height is the scrolled pages plus, while showing with an attached theme, the page
        // indicator placed right under them.
        var headerBottom = scrolledContainer.getHeight()
        var height = headerBottom.toInt()
        if (getShowing() && theme.parent != null) {
            theme.setPageCount(subViews.size)
            theme.setY(scrolledContainer.getHeight())
            theme.setWidth((getWidth()))
            theme.validate()
            height += theme.getHeight().toInt()
        }
        // Clamps the current page after pages were removed, e.g. page 2 of 3 becomes page 1 when 2
        // remain.
        if (layoutState.getCurrentPage() > subViews.size - 1) {
            layoutState.setCurrentPage(subViews.size - 1)
        }

        // Clips to the computed area only for interactive inspectors, reusing one Rectangle.
        if (this.isInteractive) {
            clipRect.setX(0f)
            clipRect.setY(0f)
            clipRect.setWidth(getWidth())
            clipRect.setHeight(height.toFloat())
            setClipRect(clipRect)
        }
        DisplayUtil.setSizeOf(headerChild, getWidth(), height.toFloat())
        setSize(getWidth(), height.toFloat())
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Listeners are held only while on stage and removed as the same set in doStageRemoved;
        // updateWeatherSource then catches up on changes made while off stage.
        momentModel.onChange.add(deltaListener)
        UnitSystems.changed.add(settingsListener)
        Strings.changed.add(providerListener)
        updateWeatherSource()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(deltaListener)
        UnitSystems.changed.remove(settingsListener)
        Strings.changed.remove(providerListener)
        super.doStageRemoved()
    }

    /**
     * scrolledContainer is usable only after doInit, hence the guard.
     */
    override fun invalidate() {
        super.invalidate()
        if (isInitialized) {
            scrolledContainer.invalidate()
        }
    }

    /**
     * Only restyles: in the parts shown, refresh reapplies colour and alpha without reloading
     * data.
     */
    override fun updateContent() {
        temperaturePart.refresh()
        for (part in partsByName.values) {
            if (part.isStarted) {
                part.refresh()
            }
        }
    }

    private fun setContentX(x: Float) {
        scrolledContainer.setX(floor(x.toDouble()).toFloat())
    }

    /**
     * Needs temperaturePart from doInit, and casts its view to TextField, so any other view type
     * fails here.
     */
    override fun createRootWrapper(): TextField {
        return temperaturePart.getView() as TextField
    }

    override fun createContentRoot(): DigitalClockWidget? {
        return null
    }

    companion object {
        /**
         * Rows follow array order; "provider" here is skipped once ready has placed it on the
         * first page.
         */
        private val FULL_PARTS_NAMES = arrayOf(
            "description",
            "wind",
            "feelsLike",
            "pressure",
            "water",
            "humidity",
            "uvIndex",
            "visibility",
            "dewPoint",
            "updateTime",
            "provider",
            "sunRiseSet",
            "dayLength",
            "moonPhase"
        )
        /**
         * Lacks "provider", so that part appears only through the first-page slot when ready.
         */
        private val COMPACT_PARTS_NAMES = arrayOf(
            "description",
            "wind",
            "feelsLike",
            "water",
            "pressure",
            "humidity",
            "forecastProvider"
        )

        /**
         * Part factories by part name.
         */
        private val FACTORIES = LinkedHashMap<String, (() -> InspectorPart)>()

        /**
         * Every name in either list must be registered here, or getPart throws.
         */
        init {
            FACTORIES.put("location", LocationPartFactory)
            FACTORIES.put("wind", WindPartFactory)
            FACTORIES.put("description", DescriptionPartFactory)
            FACTORIES.put("feelsLike", FeelsLikePartFactory)
            FACTORIES.put("pressure", PressurePartFactory)
            FACTORIES.put("humidity", HumidityPartFactory)
            FACTORIES.put("water", WaterPartFactory)
            FACTORIES.put("uvIndex", UvIndexPartFactory)
            FACTORIES.put("visibility", VisibilityPartFactory)
            FACTORIES.put("dewPoint", DewPointPartFactory)
            FACTORIES.put("updateTime", UpdateTimePartFactory)
            FACTORIES.put("provider", ProviderPartFactory)
            FACTORIES.put("sunRiseSet", SunRiseSetPartFactory)
            FACTORIES.put("dayLength", DayLengthPartFactory)
            FACTORIES.put("moonPhase", MoonPhasePartFactory)
            FACTORIES.put("forecastProvider", ForecastProviderPartFactory)
        }
    }
}

/**
 * Each factory object is a stateless singleton returning a new part per call.
 */
private object LocationPartFactory : () -> LocationPanel {
    override fun invoke(): LocationPanel {
        return LocationPanel()
    }
}

private object WindPartFactory : () -> WindPart {
    override fun invoke(): WindPart {
        return WindPart()
    }
}

private object DescriptionPartFactory : () -> DescriptionPart {
    override fun invoke(): DescriptionPart {
        return DescriptionPart()
    }
}

private object FeelsLikePartFactory : () -> FeelsLikePanel {
    override fun invoke(): FeelsLikePanel {
        return FeelsLikePanel()
    }
}

private object PressurePartFactory : () -> PressurePanel {
    override fun invoke(): PressurePanel {
        return PressurePanel()
    }
}

private object HumidityPartFactory : () -> HumidityPanel {
    override fun invoke(): HumidityPanel {
        return HumidityPanel()
    }
}

private object WaterPartFactory : () -> WaterPart {
    override fun invoke(): WaterPart {
        return WaterPart()
    }
}

private object UvIndexPartFactory : () -> UvIndexPart {
    override fun invoke(): UvIndexPart {
        return UvIndexPart()
    }
}

private object VisibilityPartFactory : () -> VisibilityPart {
    override fun invoke(): VisibilityPart {
        return VisibilityPart()
    }
}

private object DewPointPartFactory : () -> DewPointPanel {
    override fun invoke(): DewPointPanel {
        return DewPointPanel()
    }
}

private object UpdateTimePartFactory : () -> UpdateTimePart {
    override fun invoke(): UpdateTimePart {
        return UpdateTimePart()
    }
}

/**
 * "provider" maps to SourceLinkPanel, the part doLayout puts in the first page's last slot when
 * ready.
 */
private object ProviderPartFactory : () -> SourceLinkPanel {
    override fun invoke(): SourceLinkPanel {
        return SourceLinkPanel()
    }
}

private object SunRiseSetPartFactory : () -> SunriseSunsetPanel {
    override fun invoke(): SunriseSunsetPanel {
        return SunriseSunsetPanel()
    }
}

private object DayLengthPartFactory : () -> DayLengthPart {
    override fun invoke(): DayLengthPart {
        return DayLengthPart()
    }
}

private object MoonPhasePartFactory : () -> MoonPhasePanel {
    override fun invoke(): MoonPhasePanel {
        return MoonPhasePanel()
    }
}

/**
 * Only the compact list names this part.
 */
private object ForecastProviderPartFactory : () -> ForecastProviderPart {
    override fun invoke(): ForecastProviderPart {
        return ForecastProviderPart()
    }
}
