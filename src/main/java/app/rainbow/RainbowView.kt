/*
 * Decides whether a rainbow arc appears over the sky and fades it in or out. Validation seeds a
 * random source from the location id and the current hour, so one place and hour always get the
 * same roll. A rainbow is allowed only in civil daylight, with temperature between 5 and 25,
 * precipitation during the day and a roll under 0.1. The sprite is created lazily and laid out
 * once per day. A ticker listener fades it; setShown attaches the listener, and it detaches itself
 * when the fade ends.
 */
package app.rainbow

import random.RandomSource
import app.random.RandomSourceFactory
import app.sky.ChangeState
import sky.SkyComponent
import app.sky.SkyModel
import app.sprite.SpriteFactory
import app.texture.AssetHub
import app.time.DateTimeUtil
import app.util2.AngleUtils
import kotlin.math.PI
import kotlin.math.acos
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.location.LocationId
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.isVisible
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class RainbowView(sky: SkyModel) : SkyComponent(sky) {

    /**
     * Null until the first validation that wants a rainbow; after that the same sprite is reused
     * and only hidden.
     */
    private var rainbow: RainbowSprite? = null
    /**
     * Distance from the view's bottom edge to the arc centre, set by layoutRainbow and added to
     * height in updatePosition.
     */
    private var offsetY = 0f
    /**
     * Day start of the last layout; compared with moment.dayStartGmt so the layout changes at most
     * once per day.
     */
    private var lastDay = 0L
    private var hasRain = false
    private var shown = false
    /**
     * Fade position from 0 (hidden) to 1 (full), moved by tickListener and multiplied into the
     * alpha.
     */
    private var progress = 0f
    /**
     * True while tickListener is attached, so it is never added twice.
     */
    private var listening = false

    private lateinit var randomGenerator: RandomSource

    /**
     * Multiplier on alpha; 1 until layoutRainbow sets its fixed value.
     */
    private var fadeScale = 1f

    /**
     * Moves progress by 0.001 per unit of ticker.deltaMs, so with millisecond deltas a full fade
     * takes one second; e.g. a 16 ms tick adds 0.016. Fading out to 0 hides the sprite, and
     * reaching either end removes the listener.
     */
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val dt = landscapeContext().ticker.deltaMs
            var complete = true
            if (shown) {
                progress += dt * 0.001f
                if (progress > 1f) {
                    progress = 1f
                } else {
                    complete = false
                }
            } else {
                progress -= dt * 0.001f
                if (progress < 0f) {
                    progress = 0f;
                    checkNotNull(rainbow).setVisible(false)
                } else {
                    complete = false
                }
            }
            updatePosition()
            if (complete) {
                listening = false
                landscapeContext().ticker.tickEvent.removeEventListener(this)
            }
        }
    }

    /**
     * True if the current weather in the cached day has precipitation; otherwise scans forecast
     * intervals from the one holding sunrise through the one holding sunset.
     */
    private fun hasPrecipitation(): Boolean {
        val lw = landscapeContext().location().weather
        val cw = lw.current
        if (landscapeContext().moment.isInCachedDay() && cw.have() && cw.weather.sky.precipitation.isPrecipitation()) {
            return true
        }

        val fw = lw.forecast
        if (!fw.have()) return false

        val calculator = landscapeContext().dayState.day.sunRiseSetTime
        val riseHours = calculator.getRiseHours()
        val setHours = calculator.getSetHours()

        val moment = landscapeContext().moment
        val timeZone = moment.timeZone
        // Rise and set hours are offsets from the local day start; both are converted to UTC for
        // the forecast lookup.
        val riseTime = DateTimeUtil.addHours(moment.dayStartGmt, riseHours.toFloat())
        val setTime = DateTimeUtil.addHours(moment.dayStartGmt, setHours.toFloat())

        val riseGmt = DateTimeUtil.toUtc(riseTime, timeZone)
        val setGmt = DateTimeUtil.toUtc(setTime, timeZone)

        val intervals = fw.getForecastIntervals()

        var index = fw.findForecastPointIndexForGmt(riseGmt)
        // A sunrise before the first forecast point starts the scan at interval 0; a missing
        // sunset index makes indexTo 0, so nothing is scanned.
        if (index == -1) index = 0
        val indexTo = fw.findForecastPointIndexForGmt(setGmt) + 1
        while (index < indexTo) {
            if (intervals[index].weather.sky.precipitation.isPrecipitation()) return true
            index++
        }

        return false

    }

    private fun layoutRainbow(sprite: RainbowSprite) {
        // Radius falls between 350 and 550, and the centre shifts up to 60% of the width either
        // way; e.g. xf = -0.3 on a view 1000 wide puts the centre at x 200.
        val r = 350 + 200 * randomGenerator.nextFloat()
        var xf = (0.6 * randomGenerator.nextFloat()).toFloat()
        if (randomGenerator.nextFloat() < 0.5) xf = -xf;
        val x = width * xf

        sprite.radius = r
        val offset = r - 198.0829f
        // angle equals asin(offset / r), which puts both arc ends at offset above the centre, on
        // the view's bottom edge; e.g. r = 400 gives offset ≈ 201.9 and angle ≈ 0.53.
        val angle = (PI / 2 - acos(offset / r)).toFloat()
        sprite.setAngles(-PI.toFloat() + angle, -angle)
        sprite.width = 120f
        sprite.setX(width / 2 + x)

        offsetY = offset
        fadeScale = 0.2333855f
        updatePosition()
    }

    /**
     * Only the target changes here. An attached listener reads shown on its next tick, so
     * reversing mid-fade continues from the current progress.
     */
    private fun setShown(s: Boolean) {
        if (shown == s) return
        shown = s
        if (shown) {
            checkNotNull(rainbow).setVisible(true)
        }

        if (listening) return
        listening = true
        landscapeContext().ticker.tickEvent.addEventListener(tickListener)
        updatePosition()
    }

    /**
     * Alpha is the product of fade progress, fadeScale, a 0–1 factor from sun elevation between 5
     * and 10, and the complements of the overcast transition phase and the light factor, so any
     * one of them at zero hides the arc.
     */
    private fun updatePosition() {
        val r = checkNotNull(rainbow)
        r.setY(height + offsetY)

        val sunElevation = landscapeContext().sunMoonModel().sunMoonState.sun.elevation
        val f = 1 - landscapeContext().momentWeather().sky.getOvercastTransitionPhase()
        val f2 = 1 - landscapeContext().lightProvider.getLightFactor(1500f)

        val elevationFactor = AngleUtils.mapRange(sunElevation.toFloat(), 5f, 10f, 0f, 1f)
        r.setAlpha(progress * fadeScale * elevationFactor * f * f2)
    }

    private fun updateRainFlag() {
        hasRain = hasPrecipitation()
    }

    override fun onDelta(e: DeltaEvent) {
        val pv = e.payload as ChangeState

        val timeChanged = pv.timeChanged
        // Deltas that change neither time, location data nor weather are ignored.
        if (!timeChanged && pv.delta == null && !pv.weatherChanged) return

        val delta = pv.delta
        // The rain flag is recomputed whenever the location or the weather changes.
        if (pv.weatherChanged || delta != null && (delta.locationChanged || delta.weatherChanged)) {
            updateRainFlag()
        }
        invalidate()
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        updateRainFlag()
        invalidate()
    }

    /**
     * Detaches the ticker listener so a disposed view stops getting ticks.
     */
    override fun doDispose() {
        if (listening) {
            listening = false
            landscapeContext().ticker.tickEvent.removeEventListener(tickListener)
        }
        super.doDispose()
    }

    override fun doValidate() {
        val skyModel = skyModel()
        val context = landscapeContext()


        val moment = context.moment
        val todayGmt = moment.dayStartGmt

        // Outside daylight, with hidden content or with an inactive sky, the sprite is hidden at
        // once without fading. shown is reset so that a later show fades in again.
        val mayBeVisible = skyModel.isCivilDaylight() && isContentVisible && context.isSkyActive()

        var rainbow = rainbow
        if (!mayBeVisible) {
            if (rainbow != null) {
                rainbow.setVisible(false)
                shown = false
            }
            return
        }

        // Hours since the epoch in local time, so the seed and the roll change every hour.
        val todayInt = context.dayState.moment.localTimestamp / (60 * 60 * 1000)

        val lid = checkNotNull(context.location().resolvedId)
        val locationHash = LocationId.getLong(lid)
        if (DateTimeUtil.isEmpty(locationHash)) throw IllegalStateException("Unexpected locationId, not a long, id=" + lid)

        // Same location and hour give the same sequence. The first float is the 10% show roll;
        // later floats drive layoutRainbow.
        val random = RandomSourceFactory.create(1111151 * (locationHash + todayInt))
        randomGenerator = random

        val rand = random.nextFloat()

        val mw = context.momentWeather()
        val temperature = mw.temperature.getValue()
        val normalTemperature =
            mw.have && temperature >= 5.0f && temperature <= 25.0f

        val shouldShow = normalTemperature && hasRain && context.isSkyActive() && rand < 0.1f

        if (shouldShow && rainbow == null) {
            name = "RainbowBox"
            val assets = AssetHub.instance.assets
            val texture = assets.resources().rainbowTextureTask.requireTexture()
            val sprite = SpriteFactory.instance.create(texture)
            rainbow = sprite
            // The local variable and the field must both point at the new sprite, because the rest
            // of doValidate reads the local one.
            this.rainbow = sprite
            addChild(sprite)
        }

        if (rainbow == null) return // not created still

        setShown(shouldShow)

        // Skips layout while the sprite is fully faded out.
        if (!rainbow.isVisible()) return

        // Lays out again on the first visible validation (lastDay empty) and, for live time, when
        // the day start changes; otherwise only position and alpha refresh.
        val dayChanged = DateTimeUtil.isEmpty(lastDay) || moment.isLive && lastDay != todayGmt
        if (dayChanged) {
            lastDay = todayGmt
            layoutRainbow(rainbow)
        }

        updatePosition()

    }

    companion object {
    }
}
