/*
 * Wraps three named child containers of the part's container in Fir effects and keeps them in step
 * with light, wind and play state. On attach it builds the Fir list, applies colour transforms and
 * subscribes to the landscape's wind model; detach unsubscribes and disposes each Fir. Light is
 * recomputed when time, season or light change, and wind speed is pushed to every Fir whenever the
 * wind model fires its change event. The landscape must be a ValleyLandscape, because wind access
 * casts to it.
 */
package scenery

import landscape.LandscapeContextDelta
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.effects.fir.Fir
import yo.lib.mp.gl.landscape.core.LandscapePart

class FirTrees : LandscapePart("firs") {
    private lateinit var firs: ArrayList<Fir>
    private var baseColors: FloatArray = ColorMatrixUtil.newMatrix()
    private var lightColors: FloatArray = ColorMatrixUtil.newMatrix()
    private var snowColors: FloatArray = ColorMatrixUtil.newMatrix()
    private val windListener = WindChangeListener()

    /**
     * Fills the three colour matrices at a fixed intensity of 50, as base, "light" and "snow"
     * variants, then hands all three plus the night flag to each Fir; it needs the list built by
     * doAttach.
     */
    private fun updateLight2() {
        val context = context
        val intensity = 50.0f
        context.updateColorTransform(this.baseColors, intensity)
        context.updateColorTransform(this.lightColors, intensity, "light")
        context.updateColorTransform(this.snowColors, intensity, "snow")
        val night = this.context.isNight
        val n = firs.size
        for (i in 0 until n) {
            firs[i].updateLight(this.baseColors, this.snowColors, this.lightColors, night)
        }
    }

    private fun updateWind() {
        val model = (this.landscape as ValleyLandscape).windModel
        val n = firs.size
        for (i in 0 until n) {
            firs[i].setWindSpeedMs(model.speed())
        }
    }

    override fun doAttach() {
        firs = ArrayList()
        // Snow is decided once per attach; a later season change only reaches updateLight2, not
        // this flag.
        val snow = this.context.landscapeInfo().seasonId == "winter"
        val n = TREE_NAMES.size
        for (i in 0 until n) {
            val name = TREE_NAMES[i]
            // A missing child throws here.
            val donor = this.container.getChildByName(name) as DisplayObjectContainer
            val fir = Fir(donor, this.context.ticker, snow, this.context.holidays)
            firs.add(fir)
            fir.isPlay = this.isPlay
        }
        updateLight2()
        (this.landscape as ValleyLandscape).windModel.changeEvent.add(windListener)
        updateWind()
    }

    override fun doDetach() {
        (this.landscape as ValleyLandscape).windModel.changeEvent.remove(windListener)
        val n = firs.size
        for (i in 0 until n) {
            firs[i].dispose()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.timeChanged || delta.seasonChanged || delta.lightChanged) {
            updateLight2()
        }
    }

    override fun doPlay(play: Boolean) {
        val n = firs.size
        for (i in 0 until n) {
            firs[i].isPlay = play
        }
    }

    private inner class WindChangeListener : EventListener<Any> {
        override fun onEvent(value: Any?) {
            updateWind()
        }
    }

    companion object {
        private val TREE_NAMES = arrayOf("treeSmall", "treeMedium", "treeBig")
    }
}
