/*
 * Builds the lit-window layer for the Kupchino landscape part and keeps it in step with the
 * landscape context. On attach it creates one BuildingLights layer and fills its window sheet from
 * twelve hard-coded section grids, then seals the sheet with complete() and applies moment,
 * location and light. Each grid steps down rows in its outer loop and across rooms in its inner
 * loop, adding one or two same-colored windows per room. Context changes then refresh either
 * everything or only the light transforms, and detach removes and disposes the layer.
 */
package app.downtown

import kotlin.math.ceil
import landscape.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.gl.effects.building.lights.BuildingWindowSheet
import yo.lib.mp.gl.landscape.core.LandscapePart

class KupchinoLandscape : LandscapePart("kupchino_mc") {
  /**
   * Assigned in doAttach; any use before attach throws UninitializedPropertyAccessException.
   */
  private lateinit var lights: BuildingLights
  /**
   * The window sheet of the current lights, kept so the section builders can add windows to it
   * directly.
   */
  private lateinit var sheet: BuildingWindowSheet

  init {
    // Matches the 1500 distance passed to the color transforms in updateLight.
    this.parallaxDistance = 1500f
  }

  /**
   * Each attach builds a new lights layer, because doDetach disposes the previous one.
   */
  override fun doAttach() {
    val lights = BuildingLights(2154)
    lights.name = "Kupchino"
    this.container.addChild(lights)
    val ws = lights.windowSheet
    ws.name = lights.name

    // Both fields must be set before the section builders run, since they write to sheet and
    // update reads lights.
    this.sheet = ws
    this.lights = lights

    // The sections write to the one shared sheet in this order, and only then is complete() called
    // below.
    addFirstSectionWindows()
    addSecondSectionWindows()
    addThirdSectionWindows()
    addFourthSectionWindows()
    addFifthSectionWindows()
    addSixthSectionWindows()
    addSeventhSectionWindows()
    addEighthSectionWindows()
    addNinthSectionWindows()
    addTenthSectionWindows()
    addEleventhSectionWindows()
    addTwelfthSectionWindows()

    this.sheet.complete()

    // Applies the current moment, location and light right away rather than waiting for a context
    // change.
    this.update()
  }
  /**
   * Per outer pass three rooms get two, two and one window, so 21 rows give 63 rooms and 105
   * windows. At scale 1 rooms sit 9 units apart and rows 4.1 apart.
   */
  private fun addFirstSectionWindows() {
    val scale = this.vectorScale
    var x = 308.9f * scale
    var y = 35.9f * scale
    val columnCount = 21
    val rowCount = 3
    val w = 3.5f * scale
    val h = 2f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      // Reset on every outer pass so all rows start at the same left edge, which makes the initial
      // value above unused.
      x = 308.9f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        // Bumped once per room, before that room's windows are added. Both windows of a room share
        // the one random color.
        sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, w, h)
        // The last room in each row gets only one window, which gives this section its ragged
        // right edge.
        if (j != rowCount - 1) {
          this.sheet.addWindow(color, x + w + x2, y, w, h)
        }
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }
  /**
   * Sizes are rounded up with ceil, but x still steps by the unrounded width. At scale 1 each
   * window is 4 by 2 units, placed 4.5 apart, which leaves a 0.5 gap inside a pair.
   */
  private fun addSecondSectionWindows() {
    val scale = this.vectorScale
    var x = 458.05f * scale
    var y = 76.65f * scale
    val columnCount = 12
    val rowCount = 3
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 458.05f * scale
      for (j in 0 until rowCount) {
        sheet.currentRoomCount++
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        if (j != rowCount - 1) {
          this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        }
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }
  /**
   * Only the height is rounded here, and every room gets both windows: 5 rows of 6 rooms give 30
   * rooms and 60 windows.
   */
  private fun addThirdSectionWindows() {
    val scale = this.vectorScale
    var x = 774.1f * scale
    var y = 131.85f * scale
    val columnCount = 5
    val rowCount = 6
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 774.1f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, w, ceil(h.toDouble()).toFloat())
        this.sheet.addWindow(color, x + w + x2, y, w, ceil(h.toDouble()).toFloat())
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }

  /**
   * Two rooms per row with the second one single-windowed: 18 rows give 36 rooms and 54 windows.
   */
  private fun addFourthSectionWindows() {
    val scale = this.vectorScale
    var x = 951.4f * scale
    var y = 123.5f * scale
    val columnCount = 18
    val rowCount = 2
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 951.4f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, w, ceil(h.toDouble()).toFloat())
        if (j != rowCount - 1) {
          this.sheet.addWindow(color, x + w + x2, y, w, ceil(h.toDouble()).toFloat())
        }
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }

  /**
   * A single room per row at a fixed x, so this section is a one-room-wide column of 21 rooms
   * stacked 4.1 units apart at scale 1.
   */
  private fun addFifthSectionWindows() {
    val scale = this.vectorScale
    var x = 965.6f * scale
    var y = 114.55f * scale
    val columnCount = 21
    val rowCount = 1
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 965.6f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }

  /**
   * Starts at the same y as the fifth section, further right. It has 10 rows of 3 paired rooms.
   */
  private fun addSixthSectionWindows() {
    val scale = this.vectorScale
    var x = 975.9f * scale
    var y = 114.55f * scale
    val columnCount = 10
    val rowCount = 3
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 975.9f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }

  /**
   * The largest block of full pairs: 16 rows by 9 rooms give 144 rooms and 288 windows.
   */
  private fun addSeventhSectionWindows() {
    val scale = this.vectorScale
    var x = 975.8f * scale
    var y = 152f * scale
    val columnCount = 16
    val rowCount = 9
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 975.8f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }

  /**
   * Same grid size as the seventh section but starts further right, and the ninth room in each row
   * has one window: 272 windows.
   */
  private fun addEighthSectionWindows() {
    val scale = this.vectorScale
    var x = 1058.95f * scale
    var y = 152f * scale
    val columnCount = 16
    val rowCount = 9
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 1058.95f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        if (j != rowCount - 1) {
          this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        }
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }

  /**
   * Each row holds five normal rooms followed by five narrow rooms. At scale 1, w2 is 3.5*2/5 =
   * 1.4 and x3 is 2/5 = 0.4, so narrow rooms step 3.6 units instead of 9.
   */
  private fun addNinthSectionWindows() {
    val scale = this.vectorScale
    var x: Float
    var y = 24.55f * scale
    val columnCount = 35
    val rowCount = 5
    val w = 3.5f * scale
    val h = 1.5f * scale
    val w2= w * 2f  / rowCount
    val x2 = 1f * scale
    val x3 = x2 * 2f / rowCount
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 1003f * scale
      // A Float counter is compared against the Int rowCount; it still runs exactly five times.
      var j = 0f
      while (j < rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        x += (w + x2) * 2

        j++
      }
      // the row continues with narrower windows after one more gap
      x += x2
      j = 0f
      while (j < rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w2.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        this.sheet.addWindow(color, x + w2 + x3, y, ceil(w2.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        x += (w2 + x3) * 2

        j++
      }
      y += h + y2
    }
  }

  /**
   * 15 rows of 4 paired rooms give 60 rooms and 120 windows.
   */
  private fun addTenthSectionWindows() {
    val scale = this.vectorScale
    var x = 1136.95f * scale
    var y = 160f * scale
    val columnCount = 15
    val rowCount = 4
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 1136.95f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }
  /**
   * Six rooms per row, with the sixth single-windowed: 22 rows give 132 rooms and 242 windows.
   */
  private fun addEleventhSectionWindows() {
    val scale = this.vectorScale
    var x = 1190.8f * scale
    var y = 138.4f * scale
    val columnCount = 22
    val rowCount = 6
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 1190.8f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        if (j != rowCount - 1) {
          this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        }
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }
  /**
   * 21 rows of 3 paired rooms give 63 rooms and 126 windows.
   */
  private fun addTwelfthSectionWindows() {
    val scale = this.vectorScale
    var x: Float
    var y = 149.7f * scale
    val columnCount = 21
    val rowCount = 3
    val w = 3.5f * scale
    val h = 1.5f * scale
    val x2 = 1f * scale
    val y2 = 2.1f * scale
    for (i in 0 until columnCount) {
      x = 1245.15f * scale
      for (j in 0 until rowCount) {
        val color = BlFactory.randomiseDistantWindowColor()
        this.sheet.currentRoomCount++
        this.sheet.addWindow(color, x, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        this.sheet.addWindow(color, x + w + x2, y, ceil(w.toDouble()).toFloat(), ceil(h.toDouble()).toFloat())
        x += (w + x2) * 2
      }
      y += h + y2
    }
  }
  /**
   * Full refresh: it pushes the moment and location info into the lights, then recomputes the
   * light transforms.
   */
  private fun update() {
    val lc = this.context
    this.lights.moment = lc.momentModel.moment
    this.lights.setLocationInfo(lc.location.info)
    this.updateLight()
  }

  /**
   * When a body_mc child exists it, not the whole container, gets the distance transform, and only
   * then is snow_mc looked up. It gets the "snow" variant.
   */
  private fun updateLight() {
    val lc = this.context
    var lightMc: DisplayObject = this.container
    val bodyMc = this.container.getChildByNameOrNull("body_mc")
    if (bodyMc != null) {
      lightMc = bodyMc

      val snowMc = this.container.getChildByNameOrNull("snow_mc")
      if (snowMc != null) {
        this.setDistanceColorTransform(snowMc, 1500f, "snow")
      }
    }
    this.setDistanceColorTransform(lightMc, 1500f)

    // Starts from an identity matrix, so the lights receive only what the context's light
    // transform at distance 1500 adds.
    var ct = rs.lib.mp.color.ColorMatrixUtil.identityMatrix()
    lc.applyLightTransform(ct, 1500f, "light")

    this.lights.updateAirColorTransform(ct)
  }

  /**
   * Removes before disposing. A later attach creates fresh lights and a fresh sheet rather than
   * reusing these.
   */
  override fun doDetach() {
    this.container.removeChild(this.lights)
    this.lights.dispose()
  }

  override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
    // A full change already includes updateLight via update, so the early return avoids
    // recomputing the light twice.
    if (delta.all) {
      this.update()
      return
    }
    if (delta.light) {
      this.updateLight()
    }
  }

  /**
   * Forwards the play state to the lights layer, which must already exist from doAttach.
   */
  override fun doPlay(play: Boolean) {
    this.lights.play = play
  }

  companion object
}
