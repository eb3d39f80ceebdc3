/*
 * Holds a snapshot of landscape state that the sound classes read, and keeps lists of loops,
 * players and pools so that pausing and disposal reach all of them. refresh() copies sun
 * elevation, season, the day flag and weather values from landscapeContext, so sound update()
 * calls should come after it. scheduler is assigned from outside. dispose() clears it and sets it
 * to null, after which checkNotNull scheduling calls throw.
 */
package yo.lib.mp.gl.sound

import app.sound.AmbientSound
import app.sound.PlayableClip
import app.sound.SoundHandle
import sound.SoundManager
import app.time.SoundScheduler
import astro.riseset.SunUtils
import landscape.LandscapeContext
import yo.lib.mp.model.weather.MomentWeather

class SoundContext(val soundManager: SoundManager, private val landscapeContext: LandscapeContext) {
    var sunState: Double = 0.0
    var season: String? = null
    /**
     * Null means no rain or hail. Any other value is that precipitation's intensity.
     */
    var precipitationIntensity: String? = null
    var weather: MomentWeather? = null
    var temperature: Float = 0.0f
    var windSpeed: Float = 0.0f
    var scheduler: SoundScheduler? = null
    private val loops = ArrayList<PlayableClip>()
    private val players = ArrayList<AmbientSound>()
    private val pools = ArrayList<SoundHandle>()
    var isDay: Boolean = false
    private var daylight: Float = 0.0f

    /**
     * Pending tasks are cleared first, so none runs against clips disposed below.
     */
    fun dispose() {
        scheduler?.clear()
        scheduler = null
        for (loop in loops) loop.dispose()
        loops.clear()
        for (player in players) player.dispose()
        players.clear()
        // Pools are only stopped, while loops and players are disposed.
        for (pool in pools) pool.stop()
        pools.clear()
    }

    fun requireScheduler(): SoundScheduler = checkNotNull(scheduler)

    /**
     * Treats naked the same as winter, as BirdSound also does.
     */
    fun isWinter(): Boolean = season == "winter" || season == "naked"

    fun refresh() {
        val moment = landscapeContext.momentModel
        sunState = moment.astro.sunMoonState.sun.elevation
        season = moment.day.seasonId
        // isDay is whatever SunUtils.isEasternHalf reports for the sun.
        isDay = SunUtils.isEasternHalf(moment.astro.sunMoonState.sun)
        daylight = landscapeContext.daylight
        val weather = landscapeContext.weather
        this.weather = weather
        temperature = weather.temperature.getValue()
        windSpeed = weather.wind.speed.getValue()
        // Reset on each refresh, so an old intensity does not stay once rain or hail ends.
        precipitationIntensity = null
        val precip = weather.sky.precipitation
        if (precip.isRain() || precip.isHail) {
            precipitationIntensity = precip.intensity
        }
    }

    fun setPaused(paused: Boolean) {
        scheduler?.setPaused(paused)
        for (loop in loops) loop.setPaused(paused)
        for (player in players) player.setPaused(paused)
        for (pool in pools) pool.setPaused(paused)
    }

    fun addPlayer(player: AmbientSound) {
        players.add(player)
    }

    fun addLoop(loop: PlayableClip) {
        loops.add(loop)
    }

    fun addPool(pool: SoundHandle) {
        pools.add(pool)
    }
}
