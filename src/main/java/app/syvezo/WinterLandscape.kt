/*
 * Builds a winter landscape scene and sets up its screenshots and tracks. doInit creates the
 * LandscapeView, stacks the decorative parts into a SpriteTreeSeasonBook, starts a WindModel and
 * hands it to an AmbientSoundController; play changes and disposal are forwarded to both.
 * prepareShot and prepareTrack rebuild the horses inside the HorsesPart for fixed scenes. Two
 * lightning boxes are placed in the sky once its atlas is loaded, and objectsPlaced keeps them
 * from being added twice until doDetach clears them.
 */
package app.syvezo

import app.airplane.AirplaneSpawner
import balloons.BalloonsPart
import platform.Platform
import app.render.Vector2
import garland.Garland
import app.newyear.NewYearTree
import wind.WindModel
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import seasonal.pumpkin.PumpkinDecoration
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.gl.landscape.parts.GroundCover
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.Sticks
import yo.lib.mp.gl.landscape.parts.TappableGroundPart
import rs.lib.mp.gl.actor.setWorldX
import rs.lib.mp.gl.actor.setWorldY
import rs.lib.mp.gl.actor.setDirection
import rs.lib.mp.pixi.setScale
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.getScale

class WinterLandscape : Landscape() {
    lateinit var house: WindowLights
    lateinit var foreground: Sticks
    lateinit var balloonsPart: BalloonsPart
    /**
     * Null until the end of doInit, so code that may run earlier reaches it through safe calls.
     */
    private var sound: AmbientSoundController? = null
    private lateinit var windModel: WindModel
    private lateinit var horseHostPart: HorsesPart
    /**
     * True while the two lightning boxes are in the sky; placeSprites sets it and clearSprites
     * resets it.
     */
    private var objectsPlaced: Boolean = false


    /**
     * One-shot listener for the lightning texture load: it places the boxes and then runs the
     * caller's callback.
     */
    private inner class FinishListener : EventListener<Event> {
        private val task: Task2
        private val landscape: WinterLandscape
        private val runnable: Runnable

        constructor(
            task: Task2,
            landscape: WinterLandscape,
            runnable: Runnable
        ) {
            this.task = task
            this.landscape = landscape
            this.runnable = runnable
        }

        override fun onEvent(e: Event) {
            // Removing itself first makes the listener act once even if the signal is dispatched
            // again.
            task.onFinishSignal.remove(this)
            landscape.placeSprites()
            runnable.run()
        }
    }


    /**
     * Runs the callback only after the lightning boxes are placed: at once when the atlas is
     * already loaded, otherwise when the texture task finishes.
     */
    private fun runAfterLoad(
        runnable: Runnable
    ) {
        // Throws IllegalStateException when the view has no sky holder.
        view.skyHolder?.let { holder ->
            val sky = holder.sky()
            val lightning =
                sky.lightning
            if (lightning.isAtlasLoaded()) {
                placeSprites()
                runnable.run()
            } else {
                val task = lightning.loadTexture()
                task.onFinishSignal.add(
                    FinishListener(task, this, runnable)
                )
            }
        } ?: throw IllegalStateException(
            "Required value was null."
        )
    }

    /**
     * Adds two boxes to the sky's lightning, each centred horizontally and then shifted left, and
     * lifted further on tablets and phones.
     */
    private fun placeSprites() {
        // The guard stops repeated calls, such as a second shot "11", from adding duplicate boxes.
        if (objectsPlaced) return

        view.skyHolder?.let { holder ->
            val sky = holder.sky()
            val lightning =
                sky.lightning
            // s and d make the x term the sky width times one, halved, so each box is centred on
            // the sky before its offset is applied.
            val s = 1f
            val one = lightning.createBox(5)
            lightning.addChild(one)
            val scale = getView().vectorScale
            val d = 2f
            // Example: at scale 1 with a sky 800 wide and a box body 100 wide, x = -180 + 400 - 50
            // = 170.
            one.setX(-180f * scale + sky.getWidth() * s / d - one.body.width / d)
            var oneY = -40f * scale
            // Tablet is checked first, so a device reporting both gets the tablet lift; e.g. at
            // scale 1 y is -290 on a tablet, -220 on a phone, and -40 otherwise.
            if (Platform.isTablet()) {
                oneY -= (250 * scale)
            } else if (Platform.isPhone()) {
                oneY -= (180 * scale)
            }
            one.setY(oneY)

            val two = lightning.createBox(2)
            lightning.addChild(two)
            // Same example for the second box: x = -120 + 400 - 50 = 230, and y is 40, -210 on a
            // tablet or -140 on a phone.
            two.setX(-120f * scale + sky.getWidth() * s / d - two.body.width / d)
            var twoY = 40f * scale
            if (Platform.isTablet()) {
                twoY -= (250 * scale)
            } else if (Platform.isPhone()) {
                twoY -= (180 * scale)
            }
            two.setY(twoY)
            // Set only once both boxes exist; with no sky holder the method throws before reaching
            // this.
            objectsPlaced = true
        } ?: throw IllegalStateException(
            "Required value was null."
        )
    }

    /**
     * Removes every child of the lightning, not only the two boxes, and lets the next placeSprites
     * add them again.
     */
    private fun clearSprites() {
        getView().skyHolder?.let { holder ->
            val lightning = holder.sky().lightning
            lightning.removeChildren()
            objectsPlaced = false
        } ?: throw IllegalStateException(
            "Required value was null."
        )
    }

    /**
     * Rebuilds the horse scene for a fixed screenshot; every horse uses the first area, so
     * prepareTrack or doStart must have filled areas first or index 0 fails.
     */
    override fun prepareShot(shotId: String, callback: Runnable) {
        val horse = horseHostPart.areas[0]

        // Clears the horse container's display children, so each shot then adds its horses from
        // scratch.
        horseHostPart.container.removeChildren()

        val scale = getView().vectorScale

        // Phones use their own positions and return before the shot "11" check, so on a phone the
        // callback always runs synchronously.
        if (Platform.isPhone()) {

            // On phones, shot ids other than "0" and "1" add no horses.
            when (shotId) {
                "0" -> {
                    // Positions are design units times vectorScale, e.g. 82.09 * 2 = 164.18 at
                    // scale 2.
                    var horsePart = horseHostPart.addHorsePart(0, horse)
                    horseHostPart.add(horsePart)
                    var actor = horsePart.actor()
                    actor.script().animation("start_walk_head_down_left")
                        .start()
                    actor.setWorldX(82.089554f * scale)
                    actor.setWorldY(860.44775f * scale)

                    horsePart = horseHostPart.addHorsePart(1, horse)
                    horseHostPart.add(horsePart)
                    actor = horsePart.actor()
                    actor.script().animation("start_walk_left")
                        .repeat().frame(11)
                    actor.setDirection(1)
                    actor.setWorldX(820.8955f * scale)
                    actor.setWorldY(860.44775f * scale)

                    horsePart = horseHostPart.addHorsePart(1, horse)
                    horseHostPart.add(horsePart)
                    actor = horsePart.actor()
                    actor.script().animation("graze_left")
                    actor.setDirection(1)
                    actor.setWorldX(671.6418f * scale)
                    actor.setWorldY(895.52234f * scale)
                    // setScale multiplies the actor's current scale, so 1.5 over a scale of 1
                    // gives 1.5.
                    actor.setScale(1.5f * actor.getScale())
                }

                "1" -> {
                    var horsePart = horseHostPart.addHorsePart(0, horse)
                    horseHostPart.add(horsePart)
                    var actor = horsePart.actor()
                    actor.script().animation("start_walk_head_down_left")
                        .start()
                    actor.setWorldX(320.8955f * scale)
                    actor.setWorldY(869.40295f * scale)

                    horsePart = horseHostPart.addHorsePart(1, horse)
                    horseHostPart.add(horsePart)
                    actor = horsePart.actor()
                    actor.script().animation("graze_left")
                    actor.setWorldX(82.089554f * scale)
                    actor.setWorldY(873.1343f * scale)
                    actor.setScale(1.3f * actor.getScale())

                    horsePart = horseHostPart.addHorsePart(1, horse)
                    horseHostPart.add(horsePart)
                    actor = horsePart.actor()
                    actor.script().animation("graze_left")
                    actor.setDirection(1)
                    actor.setWorldX(783.5821f * scale)
                    actor.setWorldY(860.44775f * scale)
                }
            }

            callback.run()

            return
        }


        // Non-phone shots "0" and "1" share the second and third horses' positions and scales;
        // they differ in the first horse's position and in the third horse's direction.
        when (shotId) {
            "0" -> {
                var horsePart = horseHostPart.addHorsePart(0, horse)
                horseHostPart.add(horsePart)
                var actor = horsePart.actor()
                actor.script().animation("start_walk_head_down_left")
                    .start()
                actor.setWorldX(253.73134f * scale)
                actor.setWorldY(865.67163f * scale)

                horsePart = horseHostPart.addHorsePart(1, horse)
                horseHostPart.add(horsePart)
                actor = horsePart.actor()
                actor.script().animation("start_walk_left")
                    .repeat().frame(11)
                actor.setDirection(1)
                actor.setWorldX(708.9552f * scale)
                actor.setWorldY(860.44775f * scale)
                actor.setScale(0.9f * actor.getScale())

                horsePart = horseHostPart.addHorsePart(1, horse)
                horseHostPart.add(horsePart)
                actor = horsePart.actor()
                actor.script().animation("graze_left")
                actor.setDirection(1)
                actor.setWorldX(634.32837f * scale)
                actor.setWorldY(880.597f * scale)
                actor.setScale(1.1f * actor.getScale())
            }

            "1" -> {
                var horsePart = horseHostPart.addHorsePart(0, horse)
                horseHostPart.add(horsePart)
                var actor = horsePart.actor()
                actor.script().animation("start_walk_head_down_left")
                    .start()
                actor.setWorldX(320.8955f * scale)
                actor.setWorldY(869.40295f * scale)

                horsePart = horseHostPart.addHorsePart(1, horse)
                horseHostPart.add(horsePart)
                actor = horsePart.actor()
                actor.script().animation("start_walk_left")
                    .repeat().frame(11)
                actor.setDirection(1)
                actor.setWorldX(708.9552f * scale)
                actor.setWorldY(860.44775f * scale)
                actor.setScale(0.9f * actor.getScale())

                horsePart = horseHostPart.addHorsePart(1, horse)
                horseHostPart.add(horsePart)
                actor = horsePart.actor()
                actor.script().animation("graze_left")
                actor.setDirection(2)
                actor.setWorldX(634.32837f * scale)
                actor.setWorldY(880.597f * scale)
                actor.setScale(1.1f * actor.getScale())
            }
        }

        // Only shot "11" waits for the lightning atlas and its boxes; it adds no horses, and its
        // callback runs later from runAfterLoad.
        if (shotId == "11") {
            this.runAfterLoad(callback)
        } else {
            callback.run()
        }
    }

    /**
     * Replaces all horses with two walking ones; unlike prepareShot each part is started so they
     * animate.
     */
    override fun prepareTrack(trackId: String) {
        val horse = horseHostPart.areas[0]

        // removeAll clears the horse parts themselves, whereas prepareShot only clears the
        // container's children.
        horseHostPart.removeAll()
        // trackId is not read: every track gets the same two horses, placed like the first two of
        // phone shot "0".
        var horsePart = horseHostPart.addHorsePart(0, horse)

        horseHostPart.add(horsePart)
        val actor = horsePart.actor()
        actor.script().animation("start_walk_head_down_left")
            .start()
        val scale = getView().vectorScale
        actor.setWorldX(82.089554f * scale)
        actor.setWorldY(860.44775f * scale)

        horsePart.startRoaming()


        horsePart = horseHostPart.addHorsePart(1, horse)
        horseHostPart.add(horsePart)
        val secondActor = horsePart.actor()
        secondActor.script().animation("start_walk_left")
            .repeat().frame(11)
        secondActor.setDirection(1)
        secondActor.setWorldX(820.8955f * scale)
        secondActor.setWorldY(860.44775f * scale)
        horsePart.startRoaming()
    }

    /**
     * The wind model is disposed before the sound controller; sound stays null if doInit never
     * reached its end.
     */
    override fun doDispose() {
        windModel.dispose()
        sound?.dispose()
        super.doDispose()
    }

    /**
     * Order matters: the view must be set before vectorScale is read, and the wind model must
     * exist before the sound controller that takes it.
     */
    override fun doInit() {
        val landscape: Landscape = this
        val view = LandscapeView(landscape)
        setView(view)
        view.setNearDistance(1f)
        view.setFarDistance(500f)
        val seasonBookPart = SpriteTreeSeasonBook("seasonBook")
        val viewHolder: LandscapePart = view.viewHolder
        viewHolder.add(seasonBookPart)
        windModel = WindModel()
        windModel.attach(getContext())
        // Wind starts in the current play state, matching what later doPlayChange calls pass on.
        windModel.setPlaying(isPlay)
        balloonsPart = BalloonsPart("balloons", "trees_mc")
        // 855 design units scaled by vectorScale, e.g. 1710 at scale 2.
        balloonsPart.width = (855 * view.vectorScale)
        seasonBookPart.add(balloonsPart)
        seasonBookPart.add(SyveZoLandscape())
        val singleTreeContainerMc: SpriteLight = SpriteLight("singleTreeContainer_mc")
        singleTreeContainerMc.parallaxDistance = 500f
        seasonBookPart.add(singleTreeContainerMc)
        house = WindowLights("house_mc")
        house.parallaxDistance = 700f
        seasonBookPart.add(house)
        val tapArea: TappableGroundPart = TappableGroundPart("trees_mc", 700f)
        tapArea.parallaxDistance = 700f
        tapArea.snowInWinter = true
        seasonBookPart.add(tapArea)
        val distantFenceMc: TappableGroundPart = TappableGroundPart("distantFence_mc", 700f)
        distantFenceMc.parallaxDistance = 700f
        seasonBookPart.add(distantFenceMc)
        val groundCover = GroundCover("ground_mc", 50f, 1000f)
        groundCover.distance = 5000f
        groundCover.parallaxDistance = 500f
        seasonBookPart.add(groundCover)
        groundCover.winter = true
        horseHostPart = HorsesPart("horses")
        horseHostPart.distance = 500f
        horseHostPart.parallaxDistance = 500f
        seasonBookPart.add(horseHostPart)
        val tree: NewYearTree = NewYearTree(700f, "newyearTree", null)
        tree.vectorX = 630f
        tree.vectorY = 910f
        tree.scale = 1.3f
        tree.parallaxDistance = 700f
        seasonBookPart.add(tree)
        foreground = Sticks("foreground")
        foreground.customDir = "landscape/foreground/burdocks"
        foreground.parallaxDistance = 300f
        // The foreground goes straight into the view holder rather than into the season book.
        view.viewHolder.add(foreground)
        val bird = Bird(300f, "birds", "trees_mc")
        bird.type = "crow"
        bird.setVectorHeight(125f)
        seasonBookPart.add(bird)
        val snowmanPart: SnowmanPart = SnowmanPart("snowman")
        snowmanPart.vectorX = 330f
        snowmanPart.vectorY = 930f
        seasonBookPart.add(snowmanPart)
        snowmanPart.parallaxDistance = 500f
        val airplane: AirplaneSpawner = AirplaneSpawner()
        airplane.heightRange = Vector2(550f, 750f)
        airplane.distanceRange = Vector2(1200f, 2000f)
        seasonBookPart.add(airplane)
        val garlandMc: Garland = Garland("garland_mc")
        garlandMc.parallaxDistance = 700f
        seasonBookPart.add(garlandMc)
        val pumpkin: PumpkinDecoration = PumpkinDecoration(1000f)
        pumpkin.parallaxDistance = 500f
        pumpkin.worldX = 340f
        pumpkin.worldY = 930f
        pumpkin.scaleVariance = 0.1f
        pumpkin.scale = 0.75f
        seasonBookPart.add(pumpkin)
        val features = getContext().pelsaLixModel
        // This extra landscape part is added only when the model reports it enabled.
        if (features.isEnabled()) {
            seasonBookPart.add(PelsaLixLandscape())
        }
        val sound = AmbientSoundController(getContext(), windModel)
        // The pause state is set before start, so the context is already paused or playing when
        // start runs its first refresh.
        sound.setPlaying(isPlay)
        sound.start()
        this.sound = sound
    }

    /**
     * The safe call covers a play change that arrives before doInit has built the controller.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setPlaying(play)
        sound?.setPlaying(play)
    }

    /**
     * clearSprites throws without a sky holder, so it is called only when boxes were placed.
     */
    override fun doDetach() {
        if (objectsPlaced) {
            clearSprites()
        }
        super.doDetach()
    }

    companion object
}
