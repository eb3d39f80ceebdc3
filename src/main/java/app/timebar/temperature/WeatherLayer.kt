/*
 * Lays out a row of weather icons along a time bar for the shown day. Each layout hides every
 * existing icon child and then walks the forecast intervals, reusing named icon views. It places a
 * large live icon at the current time and settles overlaps by icon importance and type. Gaps
 * between kept icons are filled with extra icons sampled from the forecast. Children are then
 * re-sorted by x, and precipitation icons take the highest chance and intensity found over the
 * intervals they stand for. Listeners added in doStageAdded request a relayout, and the live
 * moment model is also created there, so layout needs the layer to be on a stage first.
 */
package app.timebar.temperature

import app.core2.Config
import app.core2.logError
import app.core2.logInfo
import app.core2.nowMillis
import app.texture.AssetHub
import app.time.DateTimeUtil
import i18n.Strings
import layout.LayoutContainer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MovieClip
import ui.weather.WeatherIconView
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * Every child of this container is treated as a WeatherIconView: the layout and tail passes cast
 * each child to it.
 */
class WeatherLayer(private val timeBar: Layer) : LayoutContainer() {
    /**
     * Live model enabled weather only.
     */
    private lateinit var liveMomentModel: MomentModel

    /**
     * Set by onForecastChanged and cleared at the start of doLayout.
     */
    private var invalidated = false
    /**
     * Small frames are for forecast icons and large frames for the live icon; both are loaded once
     * in init and disposed in doDispose.
     */
    private val iconAtlas: MovieClip
    private val largeIconAtlas: MovieClip
    /**
     * Numbers the icon names icon_0, icon_1 and so on; doLayout resets it so each pass reuses the
     * same children in the same order.
     */
    private var iconCounter = 0
    /**
     * While false, overlapping icons are moved or hidden and repeated types are hidden.
     */
    private var overlapAllowed = false
    private val weatherChangeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // The casts expect a DeltaEvent carrying a LocationDelta; any other event type throws
            // ClassCastException.
            val de = event as DeltaEvent
            val delta = de.delta as LocationDelta
            // Only full, weather or info changes trigger a relayout.
            if (delta.all || delta.weather != null || delta.info) {
                invalidateAll()
            }
        }
    }

    private val forecastChangeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            onForecastChanged()
        }
    }

    init {
        name = "weatherLayer"
        iconAtlas = MovieClip(AssetHub.instance.uiAtlas.load("weather_icons"))
        largeIconAtlas = MovieClip(AssetHub.instance.uiAtlas.load("weather_icons_large"))
    }

    /**
     * Draws icons for the forecast intervals between the two local times, placing each at its
     * interval start. p0 and p1 hold the two most recent kept icons, and they drive the overlap
     * and duplicate checks.
     */
    private fun layoutIcons(dateStartTime: Long, dateEndTime: Long) {
        val static = this
        val density = static.requireStage().sceneTracker.density
        val t = nowMillis()
        val model = static.timeBar.moment
        val timeZone = model.timeZone
        val start = DateTimeUtil.getStartOfDay(dateStartTime)
        val local = DateTimeUtil.nowAtOffset(timeZone)
        // In the second pass of doLayout, dateStartTime is the next day's start, so this is false
        // there and no live icon is drawn.
        val isCurrentDate = model.isInCachedDay() && DateTimeUtil.getStartOfDay(dateStartTime) == model.dayStartGmt
        // dayTime is the exclusive end of the day; dayEndX is the x of its last second.
        val dayEndX = timeBar.timeToX(start + 24 * 3600 * 1000 - 1000L)
        val dayTime = start + 24 * 3600 * 1000

        // live icon for the current moment
        var liveIcon: WeatherIconView? = null
        var liveX = Float.NaN
        if (isCurrentDate) {
            liveIcon = static.obtainLiveIcon()
            liveIcon.time = DateTimeUtil.now()
            val isNight = liveMomentModel.isNight
            liveIcon.setWeather(liveMomentModel.weather, isNight)
            liveX = timeBar.timeToX(local)
            // Centers the live icon on now, shifted 2 * density to the left.
            liveIcon.x = liveX - 2 * density - liveIcon.width / 2
            liveIcon.y = 0f
        }

        val forecast = static.timeBar.locationModel.weather.forecast
        val forecastIntervals = forecast.forecastIntervals
        var indexStart: Int
        // On the current date the scan starts half an hour after now, because the live icon
        // already covers the present. Otherwise it starts at the interval holding the day start,
        // converted to UTC.
        indexStart = if (isCurrentDate) {
            forecast.findForecastPointIndexForGmt(DateTimeUtil.now() + 30 * 60 * 1000)
        } else {
            forecast.findForecastPointIndexForGmt(DateTimeUtil.toUtc(dayTime - 24 * 3600 * 1000, timeZone))
        }

        var indexEnd = forecast.findForecastPointIndexForGmt(DateTimeUtil.toUtc(dateEndTime, timeZone))
        // If only one end falls inside the forecast, the other is clamped to the first or last
        // interval. For example, a day starting before the forecast begins gets indexStart 0. If
        // both ends are outside, nothing is drawn.
        if (indexStart == -1 && indexEnd != -1) {
            indexStart = 0
        } else if (indexStart != -1 && indexEnd == -1) {
            indexEnd = forecastIntervals.size - 1
        }

        if (indexStart == -1) {
            return
        }

        var p0: WeatherIconView? = null
        var p1: WeatherIconView? = null
        var overlappedLast = false
        var index = indexStart
        while (index <= indexEnd) {
            val fp = forecastIntervals[index]
            // timeZone is in hours; for example, 3 gives 10,800,000 ms. iconTime comes back to
            // fp.start.
            val tzOffset = (3600 * 1000 * timeZone).toLong()
            var startX = fp.start + tzOffset
            val iconTime = startX - tzOffset
            if (isCurrentDate && startX >= dayTime) {
                startX = dayTime - 1000
            }

            // keep the icon within the day's edges
            var iconPaintX = timeBar.timeToX(startX)
            var endTime = fp.end + tzOffset
            if (endTime >= dayTime) {
                endTime = dayTime - 1000
            }

            val endX = timeBar.timeToX(endTime)
            if (iconPaintX < timeBar.leftEdge()) {
                iconPaintX = timeBar.leftEdge()
            }
            val night = static.timeBar.locationModel.isNightAtGmt(fp.start)
            var icon: WeatherIconView? = null
            icon = static.obtainIcon()
            icon.time = iconTime
            icon.setWeather(fp.weather, night)
            // True when this icon repeats the type of p0, the older of the two kept icons.
            val overlapsImportant = p0 != null && icon.iconType == p0.iconType

            // iconPaintX is the icon's center, so the test asks whether the center falls before
            // the live icon's right edge plus half this icon's width. A clash of the same type
            // hides this icon. Otherwise the icon moves to half an hour after now. At importance
            // index 0 it moves further, to the live icon's right edge. At any other index the live
            // icon is pushed left to clear it.
            if (isCurrentDate && !liveX.isNaN()) {
                checkNotNull(liveIcon)
                val overlapRight = liveIcon.x + liveIcon.width + icon.width / 2
                if (iconPaintX < overlapRight) {
                    if (liveIcon.iconType == icon.iconType) {
                        // same type, skip
                        icon.isVisible = false
                    } else {
                        iconPaintX = timeBar.timeToX(local + 30 * 60 * 1000)
                        val prevTypeIndex = WeatherIcon.getImportanceIndex(icon.iconType)
                        if (prevTypeIndex == 0) {
                            // display this icon at fixed right live position
                            iconPaintX = overlapRight
                        } else {
                            // make sure live icon is not overlapped
                            val overlapTimeX = iconPaintX - icon.width / 2 + 4 * density.toFloat()
                            if (liveIcon.x + liveIcon.width > overlapTimeX) {
                                liveIcon.x = overlapTimeX - liveIcon.width
                            }
                        }
                    }
                }
            }

            // {{ hide if extends the end of the day
            if (icon.width + iconPaintX > dayEndX + static.timeBar.leftEdge() && icon != liveIcon) {
                icon.isVisible = false
            } // }}

            // position
            icon.x = (iconPaintX - icon.width / 2).toInt().toFloat()
            icon.y = (2 * density).toInt().toFloat()
            val prev = p1 ?: p0
            // The overlap is positive when the most recent icon's right edge passes this icon's
            // left edge. For example, prev.x 100 with width 30 against icon.x 120 gives 10.
            val overlap = if (prev != null) prev.x + prev.width - 0f - (icon.x + 0f) else 0f
            if (overlap > 0f && !overlapAllowed) {
                checkNotNull(prev)
                // first check importance
                val typeIndex = WeatherIcon.getImportanceIndex(icon.iconType)
                val prevTypeIndex = WeatherIcon.getImportanceIndex(prev.iconType)
                // As the existing comment says, the icon with the smaller importance index is the
                // one that gets hidden.
                if (prevTypeIndex < typeIndex) {
                    // prev icon is less significant. hide it
                    prev.isVisible = false
                    overlappedLast = false
                } else {
                    // This branch is reached only when prevTypeIndex >= typeIndex, so the last
                    // test holds only for equal importance. It fires when more than half the icon
                    // is covered two iterations in a row.
                    if (overlap > (icon.width - 2 * 0f) / 2 && overlappedLast && prevTypeIndex <= typeIndex) {
                        // most of the icon is covered
                        if (overlapsImportant) {
                            icon.isVisible = false
                            if (p1 != null) {
                                icon = p1
                                p1 = null
                            } else {
                                icon = null
                                overlappedLast = false
                            }
                        } else {
                            // Hides p1 and lets this icon take its slot when it lies left of prev.
                            if (p1 != null) {
                                p1.isVisible = false
                                val rightEdge = prev.x + 0f
                                if (icon.x + 0f < rightEdge) {
                                    icon.x = prev.x - 0f
                                } else {
                                    overlappedLast = false
                                }
                            } else {
                                overlappedLast = false
                            }
                        }
                    } else {
                        // A first overlap butts the icon against prev's right edge and is
                        // remembered for the next iteration.
                        overlappedLast = true
                        // move the icon to the right edge of the previous one
                        icon.x = prev.x + prev.width - 2 * 0f
                    }
                }
            } else {
                overlappedLast = false
            }

            // fill missing part of the day
            if (p1 != null && p1.isVisible) {
                addIconsUntil(p0, p1.x + 0f)
            } else {
                p1 = p0
            }

            // hide duplicate icon
            if (p1 != null && icon != null && icon.isVisible) {
                if (p1.iconType == icon.iconType) {
                    if (!overlapAllowed) {
                        icon.isVisible = false
                        icon = null
                        overlappedLast = false
                    }
                }
            }
            // On the last interval, the icons up to this one are filled in, and then the rest up
            // to the end x, spread over all the remaining space.
            if (index == indexEnd && p1 != null) {
                // add icons up to the end of the day
                if (icon != null && icon.isVisible) {
                    addIconsUntil(p1, icon.x + 0f)
                    addIconsUntil(icon, endX, true)
                } else {
                    addIconsUntil(p1, endX, true)
                }
            }
            index++
            p0 = p1
            p1 = icon
        }
        // Timing is logged only when Config.adsEnabled is set.
        if (Config.adsEnabled) logInfo("WeatherLayer.doLayout() ms=" + (nowMillis() - t))
    }

    /**
     * Must run after sortIconsByX, because each visible icon's tail is bounded by the next visible
     * child. A live icon is never given a tail bounded by the icon after it, while the last
     * visible icon's tail runs to the day's end.
     */
    private fun updateTails() {
        val NEED_CORRECT_RTL_BUG = Strings.isRtl
        var prevIcon: WeatherIconView? = null
        var i = 0
        val l = children.size
        var icon: WeatherIconView
        while (i < l) {
            icon = children[i] as WeatherIconView
            if (icon.isVisible) {
                if (NEED_CORRECT_RTL_BUG) {
                    // Mirrors the icon within the layer; for example, width 300, x 10 and icon
                    // width 20 give 270.
                    icon.x = width - icon.x - icon.width
                }
                if (prevIcon != null && prevIcon.name != "icon_live") {
                    addPrecipitationTail(prevIcon, icon)
                }
                prevIcon = icon
            }
            i++
        }
        if (prevIcon != null) {
            addPrecipitationTail(prevIcon, null)
        }
    }

    /**
     * Children are never removed here; they are found by name, made visible again and dimmed to
     * 0.9 alpha.
     */
    private fun obtainIcon(): WeatherIconView {
        val name = "icon_$iconCounter"
        iconCounter++
        var icon = getChildByNameOrNull(name) as WeatherIconView?
        if (icon == null) {
            icon = WeatherIconView(iconAtlas.frames)
            icon.name = name
            addChild(icon)
        }
        icon.isVisible = true
        icon.alpha = 0.9f
        return icon
    }

    /**
     * Only one live icon exists; it uses the large frames at full alpha.
     */
    private fun obtainLiveIcon(): WeatherIconView {
        val name = "icon_live"
        var icon = getChildByNameOrNull(name) as WeatherIconView?
        if (icon == null) {
            icon = WeatherIconView(largeIconAtlas.frames)
            icon.name = name
            addChild(icon)
        }
        icon.alpha = 1f
        icon.isVisible = true
        return icon
    }

    /**
     * Moves each visible child left past every earlier visible child with a greater x. Hidden
     * children keep their slots and are skipped.
     */
    private fun sortIconsByX() {
        for ((i, child0) in children.withIndex()) {
            val icon0 = child0 as DisplayObject
            if (!icon0.isVisible || i == 0) continue
            // index of icon0 while it moves to the left
            var position = i
            for (k in i - 1 downTo 0) {
                val icon1 = children[k] as DisplayObject
                if (!icon1.isVisible) continue
                if (icon0.x < icon1.x) {
                    children[k] = icon0
                    children[position] = icon1
                    position = k
                }
            }
        }
    }

    /**
     * Runs only for precipitation icons with a known chance. Over the intervals from the icon's
     * time up to the next icon, or to the day's end, it keeps the highest intensity and
     * probability among intervals of the same precipitation type and writes both back. For
     * example, an icon at 0.3 followed by intervals at 0.5 and 0.2 ends at 0.5.
     */
    private fun addPrecipitationTail(icon: WeatherIconView, next: WeatherIconView?) {
        var iconChance = icon.chance
        var maxChance = iconChance
        val forecast = timeBar.locationModel.weather.forecast
        var dayGmtEnd = getDayEndGmt()
        var fpi1 = forecast.findForecastPointIndexForGmt(dayGmtEnd)
        if (WeatherIcon.isPrecipitation(icon.iconType) && !iconChance.isNaN()) {
            val iconPrecipitationType = WeatherIcon.findPrecipitationType(icon.iconType)
            val iconIntensity = WeatherIcon.findPrecipitationIntensity(icon.iconType)
            var fpi0 = forecast.findForecastPointIndexForGmt(icon.time)
            if (fpi0 == -1) {
                fpi0 = 0
            }
            if (next != null) {
                dayGmtEnd = next.time
                // Subtracting 1 leaves out the next icon's own interval. A next time outside the
                // forecast gives -2, so the loop does not run.
                fpi1 = forecast.findForecastPointIndexForGmt(dayGmtEnd) - 1
            }
            var index = fpi0
            logInfo("tail for " + iconPrecipitationType + ", index=" + fpi0 + " forecast indices=" + (fpi1 - index + 1))
            var maxIntensity = icon.intensity
            while (index <= fpi1) {
                val fp = forecast.forecastIntervals[index]
                // The stage is cast to AssetHub for its icon picker, so a stage of another type
                // throws.
                val assetHub = requireStage() as AssetHub
                val fpNight = timeBar.locationModel.isNightAtGmt(fp.start)
                val defaultIconType = assetHub.iconPicker.pickForDayTime(fp.weather, fpNight)
                val fpPrecipitationType = WeatherIcon.findPrecipitationType(defaultIconType)
                val fpIntensity = WeatherIcon.findPrecipitationIntensity(defaultIconType)
                val fpc = fp.weather.sky.precipitation.probability
                if (iconPrecipitationType == fpPrecipitationType) {
                    if (Cwf.compareIntensity(fpIntensity, maxIntensity) > 0) {
                        maxIntensity = fpIntensity
                    }
                    if (fpc > maxChance) {
                        maxChance = fpc
                    }
                }
                if (index == fpi1) break
                index++
            }
            logInfo("type match, iconIntensity=" + iconIntensity + ", maxIntensity=" + maxIntensity)
            logInfo("iconChance=" + iconChance + ", maxChance=" + maxChance)
            iconChance = maxChance
            icon.chance = iconChance
            icon.intensity = maxIntensity
        }
    }

    /**
     * Places up to 4 extra icons, each in a slot of 2.5 icon widths. For example, density 1,
     * icon.x 0, width 24 and endX 172 give iconWidth 20 and available 150, so 3 icons. The gap is
     * 90/4 = 22.5, putting them at 44.5, 87 and 129.5. With useAvailable the gap is 90/3 = 30,
     * putting them at 52, 102 and 152.
     */
    private fun addIconsUntil(beginIcon: WeatherIconView?, endX: Float, useAvailable: Boolean = false) {
        val icon = beginIcon ?: return
        if (endX.isNaN()) {
            logError("endX is NaN")
            return
        }
        val density = requireStage().sceneTracker.density
        val timeZone = timeBar.moment.timeZone
        var spaceX = 2 * density
        var iconGap = icon.x + icon.width - spaceX
        var iconWidth = icon.width - spaceX * 2
        val availableWidth = endX - iconGap
        var number = Math.floor((availableWidth / (iconWidth + 1.5f * iconWidth)).toDouble()).toInt()
        if (number > 4) {
            number = 4
        }
        var gap = availableWidth - iconWidth * number
        gap /= number + 1
        if (useAvailable) {
            gap = availableWidth - iconWidth * number
            gap /= number
        }
        iconGap += gap
        val forecast = timeBar.locationModel.weather.forecast
        for (i in 0 until number) {
            val x = iconGap + i * (iconWidth + gap)
            // Converts the slot's x back to a time and removes the zone offset; slots with no
            // forecast interval get no icon.
            val time = timeBar.xToTime(x) - (3600 * 1000 * timeZone).toLong()
            val fp = forecast.findForecastIntervalForGmt(time)
            if (fp != null) {
                val isNight = timeBar.locationModel.isNightAtGmt(time)
                val newIcon = obtainIcon()
                newIcon.time = time
                newIcon.setWeather(fp.weather, isNight)
                newIcon.x = x
                newIcon.y = icon.y
            }
        }
    }

    /**
     * Adds a day to dayStartGmt and subtracts the zone offset in hours.
     */
    private fun getDayEndGmt(): Long {
        val model = timeBar.moment
        val tz = model.timeZone
        return model.dayStartGmt + 24 * 3600 * 1000 - (3600 * 1000 * tz).toLong()
    }

    override fun doDispose() {
        iconAtlas.dispose()
        largeIconAtlas.dispose()
    }

    /**
     * Hides all children first, so only the icons obtained in this pass show. The start is now for
     * a live day and the day start otherwise. A second pass for the next day runs only in live
     * mode on the cached day. Sorting must come before updateTails.
     */
    override fun doLayout() {
        val model = timeBar.moment
        val isLive = model.isInCachedDay()
        invalidated = false
        val density = requireStage().sceneTracker.density
        val dayStartGmt = model.dayStartGmt
        var i = 0
        val n = this.children.size
        while (i < n) {
            val icon = children[i] as WeatherIconView
            icon.isVisible = false
            i++
        }
        height = 25 * density
        iconCounter = 0
        val startTime: Long =
            if (isLive) {
                val timeZone = model.timeZone
                DateTimeUtil.nowAtOffset(timeZone)
            } else {
                dayStartGmt
            }
        val endTime: Long = dayStartGmt + 24 * 3600 * 1000L
        layoutIcons(startTime, endTime)
        // In live mode, a second pass lays out the following day up to the right margin, where the
        // temperature layer's next-day labels end too.
        if (timeBar.isLiveMode()) {
            if (isLive) {
                layoutIcons(endTime, timeBar.xToTime(width - timeBar.rightMargin))
            }
        }
        sortIconsByX()
        updateTails()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Listeners are removed in doStageRemoved, in the same pairing.
        timeBar.locationModel.onChange.add(weatherChangeListener)
        liveMomentModel = MomentModel(timeBar.locationModel, "WeatherLayer")
        liveMomentModel.weather.onChange.add(forecastChangeListener)
        liveMomentModel.setEnabled(true)
        invalidateAll()
    }

    override fun doStageRemoved() {
        timeBar.locationModel.onChange.remove(weatherChangeListener)
        liveMomentModel.weather.onChange.remove(forecastChangeListener)
        liveMomentModel.dispose()
        super.doStageRemoved()
    }

    /**
     * Marks the layer invalidated and requests a layout.
     */
    fun onForecastChanged() {
        invalidated = true
        invalidate()
    }
}
