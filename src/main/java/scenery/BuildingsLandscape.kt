/*
 * Adds a sheet of lit building windows to a landscape. On attach, it creates BuildingLights sized
 * to the window count, fills its window sheet from the flat BuildingWindows.vectors table,
 * completes the sheet, and then pushes moment, location and color data into it. Context changes
 * later refresh either everything or only the colors. All members that touch lights rely on
 * doAttach having run first, because lights and sheet are lateinit.
 */
package scenery

import kotlin.math.ceil
import landscape.LandscapeContextDelta
import rs.lib.mp.color.ColorMatrixUtil
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart

class BuildingsLandscape : LandscapePart {
    private lateinit var lights: BuildingLights
    private lateinit var sheet: BuildingWindowSheet
    private val lightColor = ColorMatrixUtil.create()

    constructor(instanceDir: String) : super(instanceDir) {
    }

    // Four values per window; the first 21 windows are skipped
    private fun addWindows() {
        val vectors = BuildingWindows.vectors
        val size = vectors.size / 4
        // Entries are read in groups of four: position x and y, then the third value as h and the
        // fourth as w. Only the sizes are rounded up after scaling; positions stay fractional.
        for (i in 21 until size) {
            val vx = vectors[i * 4]
            val vy = vectors[i * 4 + 1]
            val vz = vectors[i * 4 + 2]
            val vw = vectors[i * 4 + 3]
            val x = (vx * this.vectorScale).toFloat()
            val y = (vy * this.vectorScale).toFloat()
            val h = ceil((vz * this.vectorScale).toFloat())
            val w = ceil((vw * this.vectorScale).toFloat())
            val wind = BlFactory.randomiseDistantWindowColor()
            this.sheet.addWindow(wind, x, y, h, w)
            // The room count grows once per added window, so after the loop it has gone up by the
            // capacity given in doAttach.
            this.sheet.currentRoomCount++
        }
    }

    protected override fun doAttach() {
        // Capacity matches the windows addWindows adds; e.g. a table of 100 values holds 25
        // windows, of which 4 are added.
        this.lights = BuildingLights(BuildingWindows.vectors.size / 4 - 21)
        this.sheet = this.lights.windowSheet
        this.container.addChild(this.lights)
        this.addWindows()
        // The sheet is completed only after every window is added, and before play state and
        // colors are applied.
        this.sheet.complete()
        this.lights.play = this.isPlay
        this.update()
    }

    private fun update() {
        val tex = this.context.moment
        this.lights.moment = tex
        val info = this.context.location.info
        this.lights.setLocationInfo(info)
        this.updateLight()
    }

    private fun updateLight() {
        val lo = this.context.seasonInfo
        // Winter gives the container the "snow" distance transform; any other season gives
        // "ground".
        val tex = lo.seasonId == "winter"
        var season = "ground"

        if (tex) {
            season = "snow"
        }

        setDistanceColorTransform(this.container, 1500.0F, season)
        // The lights get a separate "light" transform at the same distance of 1500 as the
        // container.
        this.context.computeColorTransform(this.lightColor, 1500.0F, "light")
        this.lights.updateAirColorTransform(this.lightColor)
    }

    protected override fun doDetach() {
        this.container.removeChild(this.lights)
        this.lights.dispose()
    }

    /**
     * A full change refreshes moment and location too; a light-only change refreshes just the
     * colors.
     */
    protected override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            this.update()
        } else if (delta.light) {
            this.updateLight()
        }
    }

    protected override fun doPlay(play: Boolean) {
        this.lights.play = play
    }

    companion object
}
