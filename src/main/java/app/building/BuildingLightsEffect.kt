/*
 * Builds a layer of coloured, lit windows over a building in a landscape and keeps its lighting in
 * step with the landscape context. On attach it creates a BuildingLights object and places it in
 * the container's body child, or in the container itself. It then fills the lights' window sheet
 * with twenty rectangular grids of windows, each window getting its own random colour. Finally it
 * completes the sheet and applies the current moment, location and light. After that, context
 * changes refresh either everything or only the colour transforms, play is passed straight on, and
 * detach removes and disposes the lights.
 */
package app.building

import kotlin.math.ceil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta

class BuildingLightsEffect(path: String) : LandscapePart(path) {
    /**
     * Created in doAttach and read by every override here, so reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lights: BuildingLights
    /**
     * The window sheet of lights, kept so the section builders can add windows to it directly.
     */
    private lateinit var windowSheet: BuildingWindowSheet

    /**
     * The value 1200 matches the distance updateLight passes for every colour transform, so the
     * lights and the building are tinted as one object at the same depth.
     */
    init {
        parallaxDistance = 1200f
        distance = 1200f
    }

    /**
     * Adds a grid of 4 rows by 3 windows, and every section uses the same scheme. The first
     * window's corner and size are fixed numbers scaled by vectorScale. stepX is the gap from one
     * window's right edge to the next one's left edge, and stepY is the gap from a row's bottom to
     * the next row's top. Here stepX = 31.2 - (16.35 + 10.55) = 4.3 and stepY = 42.25 - (26.25 +
     * 6.45) = 9.55, before scaling.
     */
    private fun addWindowsSection1() {
        var x = 16.35f * vectorScale
        var y = 26.25f * vectorScale
        val windowWidth = 10.55f * vectorScale
        val windowHeight = 6.45f * vectorScale
        val stepX = 31.2f * vectorScale - (x + windowWidth)
        val stepY = 42.25f * vectorScale - (y + windowHeight)
        for (j in 0..3) {
            // x is reset at each row so all rows share one left edge, while y carries on from the
            // previous row.
            x = 16.35f * vectorScale
            for (i in 0..2) {
                // Raised once for each window, just before it is added.
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                // Width and height are rounded up to whole units, while x and y stay fractional
                // and advance by the unrounded size.
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Builds 38 windows in two blocks of paired windows: 3 rows of 6, then 3 rows of 4, then 4
     * rows of 2.
     */
    private fun addWindowsSection2() {
        var x = 605.2f * vectorScale
        var y = 53.35f * vectorScale
        val windowWidth = 7.575f * vectorScale
        val windowHeight = 4.6f * vectorScale
        // stepX is the gap after each pair: 621.7 - (605.2 + 2 × 7.575) = 1.35. Windows therefore
        // touch in pairs, and the third window of a row starts exactly at 621.7.
        val stepX = 621.7f * vectorScale - (x + windowWidth * 2)
        val stepY = 62.9f * vectorScale - (y + windowHeight)
        for (j in 0..2) {
            x = 605.2f * vectorScale
            for (i in 0..5) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth
                // The gap is added only after the second, fourth and sixth windows, never between
                // the two windows of a pair.
                if ((i + 1) % 2 == 0) x += stepX
            }
            y += windowHeight + stepY
        }
        // The second block starts from the y where the first grid stopped and sets its rows from
        // rowX, starting with four windows from 621.7.
        var count = 4
        var rowX = 621.7f * vectorScale
        for (j in 0..6) {
            x = rowX
            for (i in 0 until count) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth
                if ((i + 1) % 2 == 0) x += stepX
            }
            y += windowHeight + stepY
            // After row j = 0 the step is overridden and y jumps to 94.85, so row j = 1 sits
            // there. Once row j = 2 is drawn, rows j = 3 to 6 start at 638.2 with only two
            // windows.
            if (j == 0) y = 94.85f * vectorScale
            if (j == 2) {
                rowX = 638.2f * vectorScale
                count = 2
            }
        }
    }

    /**
     * Adds 8 rows of 5 windows with stepX 0. x moves by the exact width but the drawn width is
     * rounded up, so each window reaches to or past the start of the next.
     */
    private fun addWindowsSection3() {
        var x = 665.05f * vectorScale
        var y = 69.45f * vectorScale
        val windowWidth = 9.74f * vectorScale
        val windowHeight = 5.58f * vectorScale
        val stepX = 0f
        val stepY = 77.05f * vectorScale - (y + windowHeight)
        for (j in 0..7) {
            x = 665.05f * vectorScale
            for (i in 0..4) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 6 rows of 3 windows. The gap is 765.5 - (746.8 + 13.3) = 5.4 across and 40.95 - (29.5 +
     * 4.6) = 6.85 down, before scaling.
     */
    private fun addWindowsSection4() {
        var x = 746.8f * vectorScale
        var y = 29.5f * vectorScale
        val windowWidth = 13.3f * vectorScale
        val windowHeight = 4.6f * vectorScale
        val stepX = 765.5f * vectorScale - (x + windowWidth)
        val stepY = 40.95f * vectorScale - (y + windowHeight)
        for (j in 0..5) {
            x = 746.8f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 8 rows of 5 touching windows, each row starting at 811.45.
     */
    private fun addWindowsSection5() {
        var x = 811.45f * vectorScale
        var y = 48.5f * vectorScale
        var windowWidth = 11.96f * vectorScale
        var windowHeight = 5.58f * vectorScale
        var stepX = 0f
        val stepY = 56.1f * vectorScale - (y + windowHeight)
        for (j in 0..7) {
            x = 811.45f * vectorScale
            for (i in 0..4) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 8 rows of 5 touching windows. The windows are flat, at 8.76 by 3.15 before scaling.
     */
    private fun addWindowsSection6() {
        var x = 906.95f * vectorScale
        var y = 50.15f * vectorScale
        var windowWidth = 8.76f * vectorScale
        var windowHeight = 3.15f * vectorScale
        var stepX = 0f
        val stepY = 56.7f * vectorScale - (y + windowHeight)
        for (j in 0..7) {
            x = 906.95f * vectorScale
            for (i in 0..4) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 6 rows of 4 touching windows. Only the starting x, 959.25 here, differs from section 8.
     */
    private fun addWindowsSection7() {
        var x = 959.25f * vectorScale
        var y = 16.45f * vectorScale
        val windowWidth = 8.6375f * vectorScale
        val windowHeight = 5.45f * vectorScale
        val stepX = 0f
        val stepY = 27.8f * vectorScale - (y + windowHeight)
        for (j in 0..5) {
            x = 959.25f * vectorScale
            for (i in 0..3) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 6 rows of 4 touching windows, the same grid as section 7 moved to start at x 1002.8.
     */
    private fun addWindowsSection8() {
        var x = 1002.8f * vectorScale
        var y = 16.45f * vectorScale
        val windowWidth = 8.6375f * vectorScale
        val windowHeight = 5.45f * vectorScale
        val stepX = 0f
        val stepY = 27.8f * vectorScale - (y + windowHeight)
        for (j in 0..5) {
            x = 1002.8f * vectorScale
            for (i in 0..3) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 4 rows of 3 windows, using the same window size as section 1. The horizontal gap is
     * 1058.55 - (1043.7 + 10.55) = 4.3.
     */
    private fun addWindowsSection9() {
        var x = 1043.7f * vectorScale
        var y = 57.7f * vectorScale
        val windowWidth = 10.55f * vectorScale
        val windowHeight = 6.45f * vectorScale
        val stepX = 1058.55f * vectorScale - (x + windowWidth)
        val stepY = 73.7f * vectorScale - (y + windowHeight)
        for (j in 0..3) {
            x = 1043.7f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 6 rows of 3 windows, with a horizontal gap of 1111.85 - (1102.55 + 6.65) = 2.65 before
     * scaling.
     */
    private fun addWindowsSection10() {
        var x = 1102.55f * vectorScale
        var y = 29.75f * vectorScale
        val windowWidth = 6.65f * vectorScale
        val windowHeight = 5.4f * vectorScale
        val stepX = 1111.85f * vectorScale - (x + windowWidth)
        val stepY = 43.15f * vectorScale - (y + windowHeight)
        for (j in 0..5) {
            x = 1102.55f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 4 rows of 2 touching windows starting at x 1133.2.
     */
    private fun addWindowsSection11() {
        var x = 1133.2f * vectorScale
        var y = 55.55f * vectorScale
        var windowWidth = 9.95f * vectorScale
        var windowHeight = 4.3f * vectorScale
        var stepX = 0f
        val stepY = 64.5f * vectorScale - (y + windowHeight)
        for (j in 0..3) {
            x = 1133.2f * vectorScale
            for (i in 0..1) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 4 rows of 3 touching windows starting at x 62.
     */
    private fun addWindowsSection12() {
        var x = 62f * vectorScale
        var y = 52.25f * vectorScale
        val windowWidth = 8.766666f * vectorScale
        val windowHeight = 4.6f * vectorScale
        val stepX = 0f
        val stepY = 61.8f * vectorScale - (y + windowHeight)
        for (j in 0..3) {
            x = 62f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 5 rows of 3 windows, with a horizontal gap of 1178.25 - (1166.35 + 8.45) = 3.45 before
     * scaling.
     */
    private fun addWindowsSection13() {
        var x = 1166.35f * vectorScale
        var y = 29.45f * vectorScale
        var windowWidth = 8.45f * vectorScale
        var windowHeight = 4.6f * vectorScale
        var stepX = 1178.25f * vectorScale - (x + windowWidth)
        val stepY = 40.9f * vectorScale - (y + windowHeight)
        for (j in 0..4) {
            x = 1166.35f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 4 rows of 2 touching windows starting at x 94.25.
     */
    private fun addWindowsSection14() {
        var x = 94.25f * vectorScale
        var y = 64.3f * vectorScale
        val windowWidth = 7.4f * vectorScale
        val windowHeight = 3.95f * vectorScale
        val stepX = 0f
        val stepY = 71.55f * vectorScale - (y + windowHeight)
        for (j in 0..3) {
            x = 94.25f * vectorScale
            for (i in 0..1) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 6 rows of 3 windows, with gaps of 3.6 across and 8.55 down before scaling.
     */
    private fun addWindowsSection15() {
        var x = 131.4f * vectorScale
        var y = 15.25f * vectorScale
        val windowWidth = 8.75f * vectorScale
        val windowHeight = 5.8f * vectorScale
        val stepX = 143.75f * vectorScale - (x + windowWidth)
        val stepY = 29.6f * vectorScale - (y + windowHeight)
        for (j in 0..5) {
            x = 131.4f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 5 rows of 3 touching windows starting at x 171.9.
     */
    private fun addWindowsSection16() {
        var x = 171.9f * vectorScale
        var y = 42.85f * vectorScale
        var windowWidth = 8.783334f * vectorScale
        var windowHeight = 4.6f * vectorScale
        var stepX = 0f
        val stepY = 52.4f * vectorScale - (y + windowHeight)
        for (j in 0..4) {
            x = 171.9f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds the largest grid: 16 rows of 5 touching windows, 80 in all. Rows are 34.15 - 28.15 = 6
     * apart before scaling.
     */
    private fun addWindowsSection17() {
        var x = 292.35f * vectorScale
        var y = 28.15f * vectorScale
        var windowWidth = 7.25f * vectorScale
        var windowHeight = 3.3f * vectorScale
        var stepX = 0f
        val stepY = 34.15f * vectorScale - (y + windowHeight)
        for (j in 0..15) {
            x = 292.35f * vectorScale
            for (i in 0..4) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 7 rows of 3 touching windows starting at x 432.9.
     */
    private fun addWindowsSection18() {
        var x = 432.9f * vectorScale
        var y = 28.5f * vectorScale
        var windowWidth = 8.766666f * vectorScale
        var windowHeight = 4.6f * vectorScale
        var stepX = 0f
        val stepY = 37.6f * vectorScale - (y + windowHeight)
        for (j in 0..6) {
            x = 432.9f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 4 rows of 3 touching windows starting at x 472.95.
     */
    private fun addWindowsSection19() {
        var x = 472.95f * vectorScale
        var y = 45.55f * vectorScale
        val windowWidth = 8.316667f * vectorScale
        val windowHeight = 5.58f * vectorScale
        val stepX = 0f
        val stepY = 53.15f * vectorScale - (y + windowHeight)
        for (j in 0..3) {
            x = 472.95f * vectorScale
            for (i in 0..2) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth + stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Adds 3 rows of 4 windows as two touching pairs. The gap after the second window is 589.15 -
     * (572.65 + 2 × 7.575) = 1.35 before scaling.
     */
    private fun addWindowsSection20() {
        var x = 572.65f * vectorScale
        var y = 48.9f * vectorScale
        val windowWidth = 7.575f * vectorScale
        val windowHeight = 4.55f * vectorScale
        val stepX = 589.15f * vectorScale - (x + windowWidth * 2)
        val stepY = 58.4f * vectorScale - (y + windowHeight)
        for (j in 0..2) {
            x = 572.65f * vectorScale
            for (i in 0..3) {
                windowSheet.currentRoomCount++
                val color = BlFactory.randomiseDistantWindowColor()
                windowSheet.addWindow(color, x, y, ceil(windowWidth), ceil(windowHeight))
                x += windowWidth
                if (i == 1) x += stepX
            }
            y += windowHeight + stepY
        }
    }

    /**
     * Performs a full refresh: it copies the context's moment and location info into the lights,
     * then reapplies the colour transforms.
     */
    private fun update() {
        lights.moment = context.moment
        lights.setLocationInfo(context.location().info)
        updateLight()
    }

    override fun doAttach() {
        // The twenty sections below add 467 windows in total, which is the same number passed
        // here.
        lights = BuildingLights(467)
        windowSheet = lights.windowSheet
        lights.name = "Ozerki"
        // Falls back to the container itself when it has no child named body. The cast throws
        // ClassCastException if the object found is not a DisplayObjectContainer.
        val body = (container.getChildByNameOrNull("body") ?: container) as DisplayObjectContainer
        body.addChild(lights)
        // Sections are called in order of their starting x, from 16.35 in section 1 to 1166.35 in
        // section 13, rather than in numeric order.
        addWindowsSection1()
        addWindowsSection12()
        addWindowsSection14()
        addWindowsSection15()
        addWindowsSection16()
        addWindowsSection17()
        addWindowsSection18()
        addWindowsSection19()
        addWindowsSection20()
        addWindowsSection2()
        addWindowsSection3()
        addWindowsSection4()
        addWindowsSection5()
        addWindowsSection6()
        addWindowsSection7()
        addWindowsSection8()
        addWindowsSection9()
        addWindowsSection10()
        addWindowsSection11()
        addWindowsSection13()
        // The sheet is completed only after every section has added its windows. update runs last,
        // so the finished sheet gets the current moment, location and light.
        windowSheet.complete()
        update()
    }

    override fun doDetach() {
        // Throws IllegalStateException when lights has no parent, such as when it has already been
        // removed.
        val p = lights.parent ?: throw IllegalStateException("Required value was null.")
        p.removeChild(lights)
        // The lights are disposed only after they have been taken out of their parent.
        lights.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A change flagged as all gets the full update, and the early return stops the checks
        // below from repeating work.
        if (delta.all) {
            update()
            return
        }
        var momentChange = delta.momentModelDelta
        // A change of moment needs the full update, because the lights' moment and location must
        // be set again. Other moment model changes fall through to the light check.
        if (momentChange != null && momentChange.moment) {
            update()
            return
        }
        // When only the light changed, just the colour transforms are reapplied. The early returns
        // above stop updateLight from running twice, since update already calls it.
        if (delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        // The play flag is passed to the lights unchanged.
        lights.play = play
    }

    private fun updateLight() {
        val c = container
        var t: DisplayObject = c
        // When the container holds a body_mc child, the distance transform goes to that child and,
        // if one exists, to snow_mc under the snow key. Otherwise the whole container is tinted.
        val bodyMc = c.getChildByNameOrNull("body_mc")
        if (bodyMc != null) {
            val snow = c.getChildByNameOrNull("snow_mc")
            if (snow != null) {
                setDistanceColorTransform(snow, 1200f, "snow")
            }
            t = bodyMc
        }
        setDistanceColorTransform(t, 1200f)
        // Starts from an identity matrix, which context.findColorTransform fills for distance 1200
        // under the light key. The result becomes the lights' air colour transform.
        val v = rs.lib.mp.color.ColorMatrixUtil.identityMatrix()
        context.findColorTransform(v, 1200f, "light")
        lights.updateAirColorTransform(v)
    }

    companion object
}
