/*
 * Builds the lit-window models for four downtown buildings inside a landscape part and keeps their
 * lighting in step with the landscape context. On attach, each build method finds its building's
 * display object by child name and collects any lights, neon and snow sprites. It then fills a
 * window sheet with rows of windows grouped into rooms and hands the result to addBuilding. update
 * and updateLight push the context's moment, location, play state and color transforms into the
 * buildings and collected sprites, and context changes or play toggles rerun the matching part.
 * Detach disposes the buildings and empties every list so that a later attach starts fresh.
 */
package app.downtown

import app.texture.AssetHub
import landscape.LandscapeContextDelta
import platform.Platform
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureSprite
import yo.lib.gl.effects.building.Building
import yo.lib.gl.effects.building.lights.BlFactory
import yo.lib.gl.effects.building.lights.BuildingLights
import yo.lib.mp.gl.landscape.core.LandscapePart

class DowntownBuildings : LandscapePart("downtown_mc") {

    /**
     * One tap listener serves the single neon sign registered by buildDowntown4.
     */
    private val clickListener = TapListener()
    /**
     * Buildings in build order (5, 4, 6, 7); update, updateLight, doPlay and doDetach all walk
     * this list.
     */
    private var buildings = ArrayList<Building>()
    /**
     * Window-light overlays; updateLight hides them while the context's lights are off.
     */
    private var lightSprites = ArrayList<DisplayObject>()
    /**
     * Neon signs, which get the air color transform whether or not the lights are on.
     */
    private var neonSprites = ArrayList<DisplayObject>()
    /**
     * Snow layers, tinted with the snow variant of the main color transform.
     */
    private var snowSprites = ArrayList<DisplayObject>()
    private val neonClickHandler = NeonClickHandler()

    init {
        parallaxDistance = 1000f
    }

    /**
     * Registers a finished building and seeds its lights with the current play state, moment and
     * location. Each build method calls it last, because windowSheet.complete() runs here and must
     * come after every addWindow call for that sheet.
     */
    private fun addBuilding(building: Building) {
        this.buildings.add(building)
        val lights = building.lights
        lights.windowSheet.complete()
        lights.play = this.isPlay
        lights.moment = this.context.moment
        lights.setLocationInfo(this.context.getLocation().info)
    }

    private fun buildDowntown4() {
        // If b4_mc is a container, its neon_mc child is required and registered, lights_mc is
        // optional, and snow_mc is collected only when body_mc exists. body then becomes body_mc,
        // so checkNotNull throws if that child is missing. A non-container b4_mc is used as the
        // body itself.
        var body: DisplayObject? = container.getChildByName("b4_mc")
        if (body is DisplayObjectContainer) {
            val neon = body.getChildByName("neon_mc") as DisplayObjectContainer
            registerNeon(neon)
            val lightsMc = body.getChildByNameOrNull("lights_mc")
            if (lightsMc != null) {
                lightSprites.add(lightsMc)
            }
            val bodyMc = body.getChildByNameOrNull("body_mc")
            if (bodyMc != null) {
                val snowMc = body.getChildByNameOrNull("snow_mc")
                if (snowMc != null) {
                    snowSprites.add(snowMc)
                }
            }
            body = bodyMc
        }
        checkNotNull(body)
        val scale = vectorScale

        val lights = BuildingLights(438)
        var windowSheet = lights.windowSheet
        lights.name = "Downtown 4"
        windowSheet.name = lights.name
        lights.type = 2
        val build = Building(body, lights)

        val windowWidth = 4.45f * scale
        val windowHeight = 4.65f * scale

        // Each of the 23 floors holds ten rooms, and each room's windows share one random business
        // color. Rooms one to five have two windows 5.85 units apart and rooms six to nine have
        // two windows 5.15 apart. The fifth room's second window is narrowed to 2.65, and the
        // tenth room has a single window. That makes 19 windows per floor and 437 in all.
        var y = 20.45f * scale
        for (i in 0 until 23) {
            ++windowSheet.currentRoomCount
            var wallColor = BlFactory.randomiseBusinessWindowColor()

            windowSheet.addWindow(wallColor, 2.7f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 2.7f * scale + 5.85f * scale, y, windowWidth, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 14.4f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 14.4f * scale + 5.85f * scale, y, windowWidth, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 26.05f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 26.05f * scale + 5.85f * scale, y, windowWidth, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 37.7f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 37.7f * scale + 5.85f * scale, y, windowWidth, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 49.35f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 49.35f * scale + 5.85f * scale, y, 2.65f * scale, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 59.45f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 59.45f * scale + 5.15f * scale, y, windowWidth, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 70.1f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 70.1f * scale + 5.15f * scale, y, windowWidth, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 80.8f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 80.8f * scale + 5.15f * scale, y, windowWidth, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 91.5f * scale, y, windowWidth, windowHeight)
            windowSheet.addWindow(wallColor, 91.5f * scale + 5.15f * scale, y, windowWidth, windowHeight)
            ++windowSheet.currentRoomCount
            wallColor = BlFactory.randomiseBusinessWindowColor()
            windowSheet.addWindow(wallColor, 102.15f * scale, y, windowWidth, windowHeight)

            // Floors 19 and 21 sit slightly lower
            if (i == 19 || i == 21) {
                y -= 1.5f * scale
            }

            // The 1.5-unit cut is applied after floor 19 or 21 has been placed, so it shifts the
            // floors that follow. With scale 1, floor 20 sits at y = 20.45 + 20 × 8.55 − 1.5 =
            // 189.95, and from floor 22 on the offset is 3 units.
            y += 8.55f * scale
        }

        addBuilding(build)
    }

    private fun buildDowntown5() {
        // A container b5_mc is replaced by its body_mc child, and only then are its lights_mc and
        // snow_mc collected. A missing body_mc leaves body null, so checkNotNull in the Building
        // call throws.
        var body: DisplayObject? = container.getChildByName("b5_mc")
        if (body is DisplayObjectContainer) {
            val group = body
            body = group.getChildByNameOrNull("body_mc")
            if (body != null) {
                val lightsMc = group.getChildByNameOrNull("lights_mc")
                if (lightsMc != null) {
                    lightSprites.add(lightsMc)
                }
                val snowMc = group.getChildByNameOrNull("snow_mc")
                if (snowMc != null) {
                    snowSprites.add(snowMc)
                }
            }
        }
        val scale = vectorScale
        val lights = BuildingLights(283)
        var windowSheet = lights.windowSheet
        lights.name = "Downtown 5"
        windowSheet.name = lights.name
        lights.type = 2
        val build = Building(checkNotNull(body), lights)

        val windowWidth = 11.45f * scale
        val narrowWindowWidth = 7.25f * scale
        val windowHeight = scale * 4.65f
        var y = 43.7f * scale

        // There are 26 floors, 7 units apart from y = 43.7, all times vectorScale. On every floor
        // the first room gets five narrow windows at x = 1.9, 10.85, 19.8, 28.75 and 37.7 plus one
        // wide window at 46.65. The second room gets two wide windows at 61.65 and 74.7.
        for (i in 0 until 26) {
            var wallColor = BlFactory.randomiseBusinessWindowColor()
            ++windowSheet.currentRoomCount

            var x = 0f
            for (column in 0 until 5) {
                windowSheet.addWindow(
                    wallColor,
                    1.9f * scale + x,
                    y,
                    narrowWindowWidth,
                    windowHeight
                )

                x += 8.95f * scale
            }

            windowSheet.addWindow(
                wallColor,
                46.649998f * scale,
                y,
                windowWidth,
                windowHeight
            )

            wallColor = BlFactory.randomiseBusinessWindowColor()
            ++windowSheet.currentRoomCount
            windowSheet.addWindow(
                wallColor,
                61.65f * scale,
                y,
                windowWidth,
                windowHeight
            )

            windowSheet.addWindow(
                wallColor,
                74.7f * scale,
                y,
                windowWidth,
                windowHeight
            )

            // Only floors 0 to 23 get the third room (two windows) and the fourth room (one
            // window). The top two floors therefore have 8 windows instead of 11, for 280 windows
            // in all.
            if (i < 24) {
                wallColor = BlFactory.randomiseBusinessWindowColor()
                ++windowSheet.currentRoomCount
                windowSheet.addWindow(
                    wallColor,
                    87.75f * scale,
                    y,
                    windowWidth,
                    windowHeight
                )

                windowSheet.addWindow(
                    wallColor,
                    100.8f * scale,
                    y,
                    windowWidth,
                    windowHeight
                )

                wallColor = BlFactory.randomiseBusinessWindowColor()
                ++windowSheet.currentRoomCount
                windowSheet.addWindow(
                    wallColor,
                    113.85f * scale,
                    y,
                    windowWidth,
                    windowHeight
                )
            }
            y += (scale * 7.0).toFloat()
        }

        addBuilding(build)
    }

    private fun buildDowntown6() {
        // A container b6_mc without a body_mc child is kept as the body itself. No lights_mc is
        // collected for this building.
        var body = container.getChildByName("b6_mc")
        if (body is DisplayObjectContainer) {
            val bodyMc: DisplayObject? = body.getChildByNameOrNull("body_mc")
            val snowMc: DisplayObject?
            if (bodyMc != null) {
                snowMc = body.getChildByNameOrNull("snow_mc")
                if (snowMc != null) {
                    snowSprites.add(snowMc)
                }
                body = bodyMc
            }
        }
        var scale = vectorScale
        val lights = BuildingLights(129)
        var windowSheet = lights.windowSheet
        lights.name = "Downtown 6"
        windowSheet.name = lights.name
        lights.type = 2
        val build = Building(body, lights)

        // scale serves as a scratch value, and each size is vectorScale times a constant: narrow
        // width 2.9, wide width 4.05, ground-floor height 9.4 and upper-floor height 4.65. scale
        // is reset to vectorScale before the x positions below use it.
        scale *= 2.9f
        val windowWidth1 = scale
        scale = vectorScale
        scale *= 4.05f
        val windowWidth = scale
        scale = vectorScale
        scale *= 9.4f
        val windowHeight = scale
        scale = vectorScale
        scale *= 4.65f
        val floorWindowHeight = scale
        scale = vectorScale
        var y = scale * 7.05f

        run {
            var i = 0

            // The loop runs for i = 0 through maxFloors inclusive, which is 11 floors. Floor 0
            // places six rooms with eight windows, mixing the living and duty palettes. Each later
            // floor adds a right-hand group of three rooms with four more windows, giving 12 per
            // floor and 128 windows in all.
            while (true) {
                // The ground floor has taller windows
                var windowHeight1 = windowHeight
                if (i != 0) {
                    windowHeight1 = floorWindowHeight
                }

                ++windowSheet.currentRoomCount
                var wallColor = BlFactory.randomiseLivingWindowColor()
                windowSheet.addWindow(wallColor, 4.45f * scale, y.toFloat(), windowWidth1, windowHeight1)
                windowSheet.addWindow(wallColor, 11.1f * scale, y.toFloat(), windowWidth1, windowHeight1)
                ++windowSheet.currentRoomCount
                var wallColor1 = BlFactory.randomiseLivingWindowColor()
                windowSheet.addWindow(wallColor1, 18.45f * scale, y.toFloat(), windowWidth1, windowHeight1)
                ++windowSheet.currentRoomCount
                wallColor = BlFactory.randomiseDutyWindowColor()
                windowSheet.addWindow(wallColor, 31.05f * scale, y.toFloat(), windowWidth1, windowHeight1)
                ++windowSheet.currentRoomCount
                wallColor1 = BlFactory.randomiseDutyWindowColor()
                windowSheet.addWindow(wallColor1, 76.35f * scale, y.toFloat(), windowWidth, windowHeight1)
                ++windowSheet.currentRoomCount
                wallColor = BlFactory.randomiseLivingWindowColor()
                windowSheet.addWindow(wallColor, 93.95f * scale, y.toFloat(), windowWidth, windowHeight1)
                ++windowSheet.currentRoomCount
                wallColor1 = BlFactory.randomiseLivingWindowColor()
                windowSheet.addWindow(wallColor1, 104.25f * scale, y.toFloat(), windowWidth, windowHeight1)
                windowSheet.addWindow(wallColor1, 113.55f * scale, y.toFloat(), windowWidth, windowHeight1)

                if (i != 0) {
                    ++windowSheet.currentRoomCount
                    wallColor1 = BlFactory.randomiseLivingWindowColor()
                    windowSheet.addWindow(wallColor1, 141.9f * scale, y.toFloat(), windowWidth, windowHeight1)
                    ++windowSheet.currentRoomCount
                    wallColor = BlFactory.randomiseLivingWindowColor()
                    windowSheet.addWindow(wallColor, 151.0f * scale, y.toFloat(), windowWidth, windowHeight1)
                    windowSheet.addWindow(wallColor, 159.25f * scale, y.toFloat(), windowWidth, windowHeight1)
                    ++windowSheet.currentRoomCount
                    val windowColor = BlFactory.randomiseDutyWindowColor()
                    windowSheet.addWindow(windowColor, 170.75f * scale, y.toFloat(), windowWidth, windowHeight1)
                }

                y += 9.95f * scale

                // After the ground floor, y is set to 21.65 instead of 7.05 + 9.95 = 17.0, which
                // leaves room for its taller windows. Later floors step by 9.95, so floor 10 sits
                // at 21.65 + 9 × 9.95 = 111.2, times vectorScale.
                if (i == 0) {
                    y = vectorScale * 21.65f
                }

                // The break is taken when i equals maxFloors, after that floor has been placed, so
                // maxFloors acts as the last index rather than a count.
                if (i != maxFloors) {
                    i++
                } else {
                    break
                }
            }
        }

        addBuilding(build)
    }

    private fun buildDowntown7() {
        var body = container.getChildByName("b7_mc")
        if (body is DisplayObjectContainer) {
            // body_mc must be a TextureSprite when present, because the cast throws otherwise.
            // Only then are lights_mc and snow_mc collected and the body replaced.
            val bodyMc: TextureSprite? = body.getChildByNameOrNull("body_mc") as TextureSprite?
            if (bodyMc != null) {
                val lightsMc = body.getChildByNameOrNull("lights_mc")
                if (lightsMc != null) {
                    lightSprites.add(lightsMc)
                }
                val snowMc = body.getChildByNameOrNull("snow_mc")
                if (snowMc != null) {
                    snowSprites.add(snowMc)
                }
                body = bodyMc
            }
        }
        var scale = vectorScale
        val lights = BuildingLights(254)
        var windowSheet = lights.windowSheet
        lights.name = "Downtown 7"
        windowSheet.name = lights.name
        lights.type = 2
        val build = Building(body, lights)

        var windowColor: Int
        // windowWidth is vectorScale itself and serves as the unit for every length below. Inside
        // the floor loop, scale becomes the running x position.
        var windowWidth = scale
        scale *= 6.05f
        val wideWindowWidth = scale
        scale = vectorScale
        val windowWidth1 = scale * 5.7f
        scale = vectorScale
        val windowHeight = scale * 4.0f
        scale = vectorScale
        var y = scale * 14.3f

        // There are 23 floors (0..22), each with 11 one-window rooms that each get their own
        // business color, for 253 windows in all.
        for (i in 0..22) {
            scale = windowWidth * 3.45f

            var column = 0f
            val leftColumns = 4.0f

            // Four left rooms, 5.7 units wide, sit at x = 3.45, 13.65, 23.85 and 34.05.
            while (column < leftColumns) {
                ++windowSheet.currentRoomCount
                windowColor = BlFactory.randomiseBusinessWindowColor()
                windowSheet.addWindow(windowColor, scale, y.toFloat(), windowWidth1, windowHeight)
                scale += 10.2f * windowWidth
                ++column
            }

            scale = 49.75f * windowWidth
            column = 0f
            val rightColumns = 7.0f

            // Seven right rooms, 6.05 units wide, start at x = 49.75 and step by 10.85, ending at
            // 114.85.
            while (column < rightColumns) {
                ++windowSheet.currentRoomCount
                windowColor = BlFactory.randomiseBusinessWindowColor()
                windowSheet.addWindow(windowColor, scale, y.toFloat(), wideWindowWidth, windowHeight)
                scale += 10.849998f * windowWidth
                ++column
            }
            // Floors are 7 units apart, starting from y = 14.3.
            y += windowWidth * 7.0f
        }

        addBuilding(build)
    }

    /**
     * Collects the sign for tinting and makes it interactive. The tap handler is attached only
     * when context.mode is not 4, and removeNeonListeners checks the same condition, so attach and
     * detach stay paired.
     */
    private fun registerNeon(neon: DisplayObjectContainer) {
        neonSprites.add(neon)
        neon.isInteractive = true
        if (this.context.mode != 4) {
            this.clickListener.attach(neon, this.neonClickHandler)
        }
    }

    private fun removeNeon() {
        // A plain b4_mc never registered neon, so there is nothing to detach; a container b4_mc
        // is assumed to still hold a neon_mc child, or the cast fails.
        val body = container.getChildByName("b4_mc") as? DisplayObjectContainer ?: return
        val neon = body.getChildByName("neon_mc") as DisplayObjectContainer
        this.removeNeonListeners(neon)
    }

    private fun removeNeonListeners(neon: DisplayObjectContainer) {
        if (this.context.mode != 4) {
            this.clickListener.detach()
        }
    }

    /**
     * Pushes the context's current moment, location info and play state into every building's
     * lights, then refreshes tinting through updateLight. doAttach and full context changes call
     * it.
     */
    private fun update() {
        var i = 0
        val count = this.buildings.size
        while (true) {
            if (i >= count) {
                this.updateLight()
                return
            }
            var build = this.buildings[i]
            var engine = build.lights
            engine.moment = this.context.moment
            engine.setLocationInfo(this.context.getLocation().info)
            engine.play = this.isPlay
            ++i
        }
    }

    /**
     * Tints everything from two transforms. The shared temporary transform is filled by
     * updateColorTransform with 1000f and applied to the building bodies. It is then refilled with
     * the snow variant for the snow layers, so that order must hold. The air transform, filled
     * with 200f and the light variant, goes to each building's lights, to visible light overlays
     * and to every neon sign.
     */
    private fun updateLight() {
        var lightsVisible = this.context.lighting.isLightsOn()
        var assets = AssetHub.Companion
        var colorTransform = assets.getInstance().tempColorTransform
        this.context.updateColorTransform(colorTransform, 1000f)
        var airColorTransform = assets.getInstance().requestColorTransform()
        this.context.updateColorTransform(airColorTransform, 200f, "light")
        var index = 0
        val buildingCount = this.buildings.size
        while (true) {
            var i: Int
            if (index < buildingCount) {
                var building = this.buildings.get(index)
                DisplayUtil.setColorTransformRecursive(building.dob, colorTransform)
                building.lights.updateAirColorTransform(airColorTransform)
                index++
                continue
            }
            i = 0
            val lightCount = this.lightSprites.size
            while (i < lightCount) {
                var light = this.lightSprites.get(i)
                // Overlays are hidden while the lights are off and keep their earlier tint until
                // they are shown again.
                light.isVisible = lightsVisible
                if (lightsVisible) {
                    DisplayUtil.setColorTransformRecursive(light, airColorTransform)
                }
                ++i
            }
            i = 0
            val neonCount = this.neonSprites.size
            while (i < neonCount) {
                DisplayUtil.setColorTransformRecursive(this.neonSprites.get(i), airColorTransform)
                ++i
            }
            this.context.updateColorTransform(colorTransform, 1000f, "snow")
            i = 0
            val snowCount = this.snowSprites.size
            while (i < snowCount) {
                DisplayUtil.setColorTransformRecursive(this.snowSprites.get(i), colorTransform)
                ++i
            }
            return
        }
    }

    /**
     * The build order fixes the order of the buildings list. update runs after all four builds, so
     * tinting covers every collected sprite.
     */
    override fun doAttach() {
        buildDowntown5()
        buildDowntown4()
        buildDowntown6()
        buildDowntown7()
        this.update()
    }

    /**
     * Detaches the neon tap listener and disposes each building. It then swaps in empty lists so
     * that a later doAttach neither duplicates entries nor tints sprites from the previous build.
     */
    override fun doDetach() {
        this.removeNeon()
        var i = 0
        val count = this.buildings.size
        while (i < count) {
            var build = this.buildings[i]
            build.dispose()
            i++
        }
        this.buildings = ArrayList()
        this.lightSprites = ArrayList()
        this.neonSprites = ArrayList()
        this.snowSprites = ArrayList()
    }

    /**
     * A full change reruns update, which includes updateLight; a light-only change just reapplies
     * the tints and the lights' visibility.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            this.update()
        } else if (delta.light) {
            this.updateLight()
        }
    }

    /**
     * Forwards the play flag to every building's lights.
     */
    override fun doPlay(play: Boolean) {
        var i = 0
        val count = this.buildings.size
        while (i < count) {
            var build = this.buildings[i]
            build.lights.play = play
            ++i
        }
    }

    class NeonClickHandler : TapListener.TapHandler() {
        /**
         * Tapping the neon sign opens a fixed external link through the platform's feature flags.
         */
        override fun handle(e: DisplayEvent) {
            Platform.FeatureFlags.openUrl("http://weather-app.example?ref=airport_neon")
        }
    }
    companion object {
        /**
         * Last floor index for buildDowntown6, whose loop includes it, so that building gets 11
         * floors.
         */
        const val maxFloors = 10
    }
}
