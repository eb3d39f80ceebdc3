/*
 * Shows a weather detail panel for a moment model: a header with time, temperature and wind views,
 * and below it a two-column grid of info items split over horizontally paged containers. doInit
 * builds the header parts and the first page. doLayout creates and places the grid items in
 * partKeys order, adds or removes page containers, and configures layoutState for paging. While
 * the view is on stage, listeners on the model, unit systems and strings refresh the item texts,
 * and layoutState's position events scroll the content. doInit must run before layout or any
 * refresh, because the header parts are lateinit.
 */
package app.weather.detail

import app.ui3.DigitalClockWidget
import layout.LayoutContainer
import i18n.Strings
import app.moment.view.MomentView
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.getWidth
import text2.FontStyle
import text2.TextField
import text2.TextFieldFactory
import app.time.ViewItem
import units.UnitSystems
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.pixi.setY
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setWidth
import rs.lib.mp.pixi.setMultColor
import rs.lib.mp.pixi.isVisible
import rs.lib.mp.pixi.getHeight

class PhoneInspector(momentModel: MomentModel): MomentView(momentModel) {

    /**
     * Header band height in pixels, set in doInit to 48 times the DPI scale (96 at scale 2); the
     * grid rows start below it.
     */
    private var headerHeight = 0

    /**
     * Info items keyed by partKeys entries, filled lazily by getPart, so each key has at most one
     * instance until disposal clears the map.
     */
    private val parts = HashMap<String, InfoItem>()
    /**
     * One rectangle, reused by every layout pass to set the clip area.
     */
    private val clipRectangle = Rectangle()
    /**
     * Tint that createTextField applies to each new text field through setMultColor.
     */
    override var multColor = 0xFFFFFF

    private lateinit var mainPage: LayoutContainer
    /**
     * Read by createTextField, so it must be assigned before the first text field is made; reading
     * an unset lateinit throws.
     */
    lateinit var fontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    lateinit var windFontStyle: FontStyle
    /**
     * Header parts created in doInit; refreshParts, updateContent and createRootWrapper read them,
     * so none of those may run before doInit.
     */
    private lateinit var timePart: TimePart
    private lateinit var temperaturePart: TemperaturePart
    private lateinit var windPart: WindPart

    init {
        name = "PhoneInspector"

        // padding also sets the grid size in doLayout: the first page gets padding - 2 rows (plus
        // one when ready), and later pages get padding rows.
        padding = 4
    }

    private val modelChangeListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val delta = (value as DeltaEvent).delta as MomentModelDelta
            // A location change reloads the provider, which refreshes the parts itself; returning
            // here avoids refreshing twice.
            if (delta.all || delta.location != null) {
                reloadProvider()
                return
            }

            // Weather or day changes only need the texts updated, not the provider state.
            if (delta.all || delta.weather || delta.day) {
                refreshParts()
            }
        }
    }

    private val settingsListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Defers the refresh to the thread controller instead of running it inside the
            // dispatching call.
            threadController.post {
                refreshParts()
            }
        }
    }

    private val providerListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            threadController.post {
                refreshParts()
            }
        }
    }

    private val positionListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            // Mirrors layoutState's scroll position onto the content container.
            setContentX(layoutState.getPosition())
        }
    }

    private val stateListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            // The theme's page indicator is synced only while showing, but visibility listeners
            // are notified in either case.
            if (getShowing()) {
                this@PhoneInspector.theme.setSelectedIndex(layoutState.getPageIndex())
            }
            this@PhoneInspector.visibilityChanged.dispatch(null)
        }
    }

    companion object {
        /**
         * Maps each key to a no-argument constructor; createPart fails for any key missing here.
         */
        private val partFactories = HashMap<String, () -> InfoItem>()
        /**
         * Order of this array is the order in which items fill the grid: left cell, then right
         * cell, row by row, page by page.
         */
        private val partKeys = arrayOf("description", "feelsLike", "pressure", "water", "humidity", "uvIndex", "visibility", "dewPoint", "updateTime", "provider", "sunRise", "sunSet", "dayLength", "moonPhase")

        init {
            partFactories.put("description", DescriptionFactory)
            partFactories.put("feelsLike", FeelsLikeFactory)
            partFactories.put("pressure", PressureFactory)
            partFactories.put("humidity", HumidityFactory)
            partFactories.put("water", WaterFactory)
            partFactories.put("uvIndex", UvIndexFactory)
            partFactories.put("visibility", VisibilityFactory)
            partFactories.put("dewPoint", DewPointFactory)
            partFactories.put("updateTime", UpdateTimeFactory)
            partFactories.put("provider", ProviderFactory)
            partFactories.put("sunRise", SunRiseFactory)
            partFactories.put("sunSet", SunSetFactory)
            partFactories.put("dayLength", DayLengthFactory)
            partFactories.put("moonPhase", MoonPhaseFactory)
        }
    }

    /**
     * Each factory object only constructs one fresh item of its type when invoked.
     */
    private object DescriptionFactory : () -> DescriptionItem {
        override fun invoke(): DescriptionItem {
            return DescriptionItem()
        }
    }

    private object FeelsLikeFactory : () -> FeelsLikeItem {
        override fun invoke(): FeelsLikeItem {
            return FeelsLikeItem()
        }
    }

    private object PressureFactory : () -> PressurePart {
        override fun invoke(): PressurePart {
            return PressurePart()
        }
    }

    private object HumidityFactory : () -> HumidityItem {
        override fun invoke(): HumidityItem {
            return HumidityItem()
        }
    }

    private object WaterFactory : () -> WaterPart {
        override fun invoke(): WaterPart {
            return WaterPart()
        }
    }

    private object UvIndexFactory : () -> UvIndexPart {
        override fun invoke(): UvIndexPart {
            return UvIndexPart()
        }
    }

    private object VisibilityFactory : () -> VisibilityPart {
        override fun invoke(): VisibilityPart {
            return VisibilityPart()
        }
    }

    private object DewPointFactory : () -> DewPointItem {
        override fun invoke(): DewPointItem {
            return DewPointItem()
        }
    }

    private object UpdateTimeFactory : () -> UpdateTimePart {
        override fun invoke(): UpdateTimePart {
            return UpdateTimePart()
        }
    }

    private object ProviderFactory : () -> ProviderPart {
        override fun invoke(): ProviderPart {
            return ProviderPart()
        }
    }

    private object SunRiseFactory : () -> SunRisePart {
        override fun invoke(): SunRisePart {
            return SunRisePart()
        }
    }

    private object SunSetFactory : () -> SunSetPart {
        override fun invoke(): SunSetPart {
            return SunSetPart()
        }
    }

    private object DayLengthFactory : () -> DayLengthItem {
        override fun invoke(): DayLengthItem {
            return DayLengthItem()
        }
    }

    private object MoonPhaseFactory : () -> MoonPhaseItem {
        override fun invoke(): MoonPhaseItem {
            return MoonPhaseItem()
        }
    }

    private fun createPart(key: String): InfoItem {
        // checkNotNull throws IllegalStateException when the key has no factory.
        return checkNotNull(partFactories.get(key)).invoke()
    }

    private fun getPart(key: String): InfoItem {
        // The item is cached on first request, but its view is only built later, when doLayout
        // calls create on it.
        return parts.get(key) ?: createPart(key).also {
            parts.put(key, it)
        }
    }

    private fun reloadProvider() {

        // ready is true only when the last current-weather response carries the provider id
        // compared here; doLayout then gives the first page one extra row and puts the provider
        // item in that page's last cell.
        ready = momentModel.location.weather.current.lastResponseProviderId  == "owm"

        refreshParts()
    }

    private fun refreshParts() {
        // Header parts are always updated; info items only once created, since uncreated items
        // have no view. invalidate then schedules a new layout, as text sizes may change.
        temperaturePart.update()
        windPart.update()

        parts.forEach {
            val widget = it.value
            if (widget.isCreated()) widget.update()
        }
        invalidate()
    }

    fun createTextField(text: String): TextField {
        val result = TextFieldFactory.createTextField(fontStyle)
        result.text = text
        result.setMultColor(multColor)
        return  result
    }

    override fun doBeforeChildrenDispose() {
        // The layoutState listeners are added in doInit, so they are removed only if init ran.
        if (isInitialized) {
            layoutState.onStateChange.remove(stateListener)
            layoutState.onPositionChange.remove(positionListener)
            layoutState.dispose()
        }
        parts.forEach {
            val view = it.value
            if (view.isCreated()) view.dispose()
        }
        // After clearing, a later getPart builds fresh items.
        parts.clear()

        super.doBeforeChildrenDispose()
    }

    override fun doInit() {
        super.doInit()

        layoutState.onPositionChange.add(positionListener)
        layoutState.onStateChange.add(stateListener)
        // Paging starts on the first page with zero offset.
        layoutState.setInitialPageIndex(0)
        layoutState.mode = 1
        layoutState.setOffset(0f)

        val scale = requireStage().getUiManager().getDpiScale()

        mainPage = LayoutContainer()
        mainPage.name = "mainPage"
        headerHeight = (48 * scale).toInt()

        // All three header parts go into mainPage, which becomes subViews[0], so doLayout's page 0
        // reuses it and the grid rows sit below the header.
        timePart = TimePart()
        timePart.create(this, mainPage)

        temperaturePart = TemperaturePart()
        temperaturePart.create(this, mainPage)

        windPart = WindPart()
        windPart.create(this, mainPage)

        subViews.add(mainPage)

        scrolledContainer.addChild(mainPage)
    }

    override fun doLayout() {
        // Nothing is laid out until the view is on stage and initialized.
        if (stage == null || !isInitialized) return

        val stage = requireStage()
        val scale = stage.getUiManager().getDpiScale()
        val uiConfig = ViewItem.getInstance()

        val rh = headerHeight
        val margin = 4f * scale
        val spacer = 10 * scale
        val padding = 4 * scale
        val w = getWidth()

        // Time view width: 95 at scale 1, widened by 25 when the clock is not in 24-hour mode; at
        // scale 2 that is 190 or 240.
        var timeViewWidth = 95f * scale

        if (!uiConfig.is24Hour()) {
            timeViewWidth += 25f * scale
        }

        DisplayUtil.setSizeOf(timePart.view, timeViewWidth, 37 * scale)

        timePart.view.setX(floor(0.0).toFloat())
        timePart.view.setY(floor(padding.toDouble()).toFloat())

        val y = padding.toDouble()
        val spaceForTemperature = 82 * scale
        // Centres the temperature view: with w 400 and a view width of 100, x is 150.
        val temperatureX = w / 2f - DisplayUtil.getWidthOf(temperaturePart.view) / 2f
        val temperatureY = padding - padding

        val temperatureView = temperaturePart.view
        // Positioned only while the temperature view is still inside mainPage.
        if (temperatureView.parent == mainPage) {
            temperatureView.setX(floor(temperatureX.toDouble()).toFloat())
            temperatureView.setY(floor(temperatureY.toDouble()).toFloat())
        }

        // Wind gets half the width left after reserving 82 × scale for the temperature, and the
        // header height. It is validated before its width is read, so it sits flush right by its
        // real width; at w 400 and scale 1 the requested width is 159.
        DisplayUtil.setSizeOf(windPart.view, (getWidth() - spaceForTemperature) / 2f, rh.toFloat())
        DisplayUtil.validateLayout(windPart.view)
        val windX = w - DisplayUtil.getWidthOf(windPart.view)
        windPart.view.setX(floor(windX.toDouble()).toFloat())
        windPart.view.setY(floor(y).toFloat())

        // Grid rows start at the bottom of the header.
        var itemY = rh.toFloat()
        val rowGap = padding.toInt()
        // With padding at its init value of 4: 2 rows on the first page, 3 when ready.
        var rowCount = this.padding - 2
        if (this.ready) {
            rowCount++
        }

        val providerPart = getPart("provider")
        val keyCount = partKeys.size
        var column = 0
        var pageIndex = 0
        var rowIndex = 0
        var i = 0
        var page: LayoutContainer? = null
        var rowHeight = 0
        var providerSkipped = false
        var pageHeight = 0f
        while (i < keyCount) {
            // when the provider is shown, it takes the last cell of the first page
            val lastPartInRow = this.ready && pageIndex == 0 && rowIndex == rowCount - 1 && column == 1
            var part = getPart(partKeys[i])
            // When the last cell of the first page is reached, i-- plus the i++ at the loop's end
            // revisits the current key in the next cell, so no item is lost. providerSkipped then
            // makes the provider's own key be skipped where it comes up in order.
            if (!lastPartInRow) {
                if (part == providerPart && providerSkipped) {
                    i++
                    continue
                }
            } else if (!providerSkipped) {
                i--
                part = providerPart
                providerSkipped = true
            }
            // Existing page containers are reused by index; otherwise a new page is added to both
            // scrolledContainer and subViews.
            val currentPage = if (pageIndex < subViews.size) {
                subViews.get(pageIndex)
            } else {
                val newPage = LayoutContainer()
                newPage.name = "page"
                scrolledContainer.addChild(newPage)
                this.subViews.add(newPage)
                newPage
            }
            page = currentPage
            // Items are created lazily, directly into the page they first land on.
            if (!part.isCreated()) {
                part.create(this, currentPage)
            }
            val view = part.view
            // Invisible items take no cell, and the column does not advance.
            if (!view.isVisible()) {
                i++
                continue
            }
            // Moves the view when its page changed since the last layout, for example after ready
            // toggled.
            if (view.parent != currentPage) {
                view.requireParent().removeChild(view)
                currentPage.addChild(view)
            }
            if (view is LayoutContainer) {
                view.validate()
            }
            // Left column sits at the margin; right column is flush with the right margin.
            if (column == 0) {
                view.setX(floor(margin.toDouble()).toFloat())
            } else {
                view.setX(floor((w - DisplayUtil.getWidthOf(view) - margin).toDouble()).toFloat())
            }

            view.setY(itemY)
            // Row height is the tallest item in the row.
            rowHeight = max(rowHeight.toFloat(), DisplayUtil.getHeightOf(view)).toInt()
            column++
            if (column == 2) {
                // A second column closes the row: pageHeight becomes the row's bottom, and the
                // next row starts rowGap below it.
                rowIndex++
                pageHeight = itemY + rowHeight
                itemY = pageHeight + rowGap
                column = 0
                rowHeight = 0
            }

            var last = false
            // The page is full once rowIndex reaches rowCount while keys remain.
            if (rowIndex == rowCount && i + 1 < keyCount) {
                last = true
            } else {
                // sun moon special case: sunrise and sunset stay on the same page
                if (partKeys.getOrNull(i + 1) == "sunRise") {
                    val sunMoonRowSize = 2
                    // Free cells left on this page: with rowCount 4, rowIndex 3 and column 1, 8 -
                    // 7 = 1 < 2, so the page ends and sunrise starts the next one.
                    val itemsLeft = rowCount * 2 - (rowIndex * 2 + column)
                    if (itemsLeft < sunMoonRowSize) {
                        last = true
                    }
                }
            }

            if (last) {
                // Closes the page at the bottom of its last full row; the next page starts at
                // rowGap with padding rows.
                currentPage.setSize(w, pageHeight)
                currentPage.validate()
                itemY = rowGap.toFloat()
                rowCount = this.padding
                pageIndex++
                column = 0
                rowIndex = 0
                pageHeight = 0f
            }
            i++
        }

        // Adding rowHeight includes a half-filled last row in the final page's height.
        val lastPageHeight = itemY + rowHeight
        val lastPage = checkNotNull(page)
        lastPage.setSize(w, lastPageHeight)
        lastPage.validate()

        // remove the pages that are no longer used
        var row1 = pageIndex + 1
        var pageCount = subViews.size
        // Removing at row1, then row1-- and +1, keeps the index unchanged, so the next surplus
        // page slides into it; the loop ends when pageCount drops to pageIndex + 1.
        while (row1 < pageCount) {
            val extraPage = subViews.get(row1)
            this.scrolledContainer.removeChild(extraPage)
            subViews.removeAt(row1)
            row1--
            pageCount--
            row1 = row1 + 1
        }
        // Pages are one width minus both margins, separated by spacer, for layoutState's paging.
        this.layoutState.setPageGap(spacer)
        this.layoutState.setPageWidth(getWidth() - margin * 2f)
        this.scrolledContainer.invalidate()
        this.layoutState.setPageCount(subViews.size)
        this.scrolledContainer.validate()
        // The panel's height comes from the first page only.
        val contentHeight = (subViews.get(0).getHeight() + margin).toInt()
        val rowY: Int
        // The theme overlaps the content by 80% of its height: with a theme height of 50, its y is
        // contentHeight - 40 and rowY is contentHeight + 10.
        if (this.getShowing() && this.theme.parent != null) {
            this.theme.setCount(subViews.size)
            this.theme.setWidth(getWidth())
            this.theme.validate()
            val themeHeight = this.theme.getHeight().toInt()
            val belowMoonPartSize = themeHeight * 0.8f
            this.theme.setY(contentHeight - belowMoonPartSize)
            rowY = contentHeight + (themeHeight - belowMoonPartSize.toInt())
        } else {
            rowY = contentHeight + margin.toInt()
        }
        // Clamps the current page after surplus pages were removed.
        if (this.layoutState.getPageIndex() > this.subViews.size - 1) {
            this.layoutState.setPageIndex(this.subViews.size - 1)
        }

        // The panel is clipped to its computed height only when interactive.
        if (this.isInteractive) {
            clipRectangle.setX(0f)
            clipRectangle.setY(0f)
            clipRectangle.setWidth(getWidth())
            clipRectangle.setHeight(rowY.toFloat())
            setClipRect(clipRectangle)
        }
        // The header child and the panel both take the full width and height rowY.
        DisplayUtil.setSizeOf(headerChild, getWidth(), rowY.toFloat())
        setSize(getWidth(), rowY.toFloat())
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Subscriptions last only while on stage; reloadProvider syncs ready and the texts with
        // the current state.
        momentModel.onChange.add(modelChangeListener)
        UnitSystems.changed.add(settingsListener)
        Strings.onChange.add(providerListener)
        reloadProvider()
    }

    override fun doStageRemoved() {
        // Mirrors the subscriptions made in doStageAdded.
        momentModel.onChange.remove(modelChangeListener)
        UnitSystems.changed.remove(settingsListener)
        Strings.onChange.remove(providerListener)

        super.doStageRemoved()
    }

    override fun createContentRoot(): DigitalClockWidget? {
        // Returns null before init; otherwise the time part's view, cast to the widget type.
        if(!isInitialized) return null
        return timePart.view as DigitalClockWidget
    }

    override fun updateContent() {
        // Style counterpart of refreshParts: header parts always, info items only once created.
        temperaturePart.updateStyle()
        windPart.updateStyle()

        parts.forEach {
            val widget = it.value
            if (widget.isCreated()) widget.updateStyle()
        }
    }

    private fun setContentX(f: Float) {
        // Floors the offset to a whole pixel.
        scrolledContainer.setX(floor((f + 0f).toDouble()).toFloat())
    }

    /** The skin behind the whole inspector, as the control skins give it: the header child. */
    var backgroundSkin: DisplayObjectContainer?
        get() = headerChild
        set(value) {
            headerChild = value
        }

    /** The colour and alpha of the items' text: the stage style's. */
    fun getTextColor(): Int = color

    fun getTextAlpha(): Float = styleAlpha


    /**
     * Needs doInit to have run, since it reads the lateinit temperature part.
     */
    override fun createRootWrapper(): TextField {
        return temperaturePart.view as TextField
    }

}
