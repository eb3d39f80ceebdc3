/*
 * Sets up a street scene on the Landscape base. doInit builds the view and projector, then stacks
 * scenery, sky, ground and train parts into one SpriteTreeSeasonBook. The houses, tree, snowman
 * and decor go inside a TownWelriVex, which runs the people. Play-state changes are forwarded to
 * the wind model and the station sound controller, and doDispose releases both. prepareShot and
 * prepareTrack reset the town and refill it at full debug density.
 */
package app.welrivex

import app.airplane.AirplaneSpawner
import balloons.BalloonsPart
import app.render.Vector2
import app.newyear.NewYearTree
import app.render.Projector
import wind.WindModel
import yo.lib.gl.town.street.Street
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.TappableGroundPart
import yo.lib.sound.station.StationSoundController

class StreetLandscape : Landscape() {
    lateinit var welriVex: TownWelriVex
    /**
     * Read back by TownWelriVex.addDoorLocations to place the door locations, so doInit must
     * assign it before the town starts.
     */
    lateinit var houseLine: TownLandscape
    lateinit var balloons: BalloonsPart
    /**
     * Shared by StationSoundController and by the Lanterns that TownWelriVex.doStart builds, so
     * doInit creates it before either of them.
     */
    lateinit var windModel: WindModel
    /**
     * Kept so that prepareShot can call prepareForShot on it.
     */
    lateinit var trainsPart: TrainsPart
    /**
     * Nullable so that doDispose can drop it; after that, doPlayChange skips the sound controller.
     */
    private var soundController: StationSoundController? = null

    /**
     * Clears the town, forces density 1, repopulates it and readies the trains before it runs the
     * callback. Throws IllegalStateException when the town has no men controller.
     */
    override fun prepareShot(shotId: String, callback: Runnable) {
        welriVex.clear()
        val menController = welriVex.menController ?: throw IllegalStateException("Required value was null.")
        menController.densityController.setDebugDensity(1f)
        menController.populate()
        trainsPart.prepareForShot()
        callback.run()
    }

    /**
     * Does the same reset as prepareShot, but leaves trainsPart alone and takes no callback.
     */
    override fun prepareTrack(trackId: String) {
        welriVex.clear()
        val menController = welriVex.menController ?: throw IllegalStateException("Required value was null.")
        menController.densityController.setDebugDensity(1f)
        menController.populate()

    }

    /**
     * Releases the wind model and the sound controller before the base class tears down the rest.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController?.dispose()
        soundController = null
        super.doDispose()
    }

    override fun doInit() {
        var view = LandscapeView(this)
        view.setVectorScale(1.0666667f)
        view.setParallaxScale(30f, 10f)
        view.setNearDistance(1f)
        view.setFarDistance(700f)
        setView(view)

        val projector = Projector()
        projector.setRect(1240.5334f, 842.6667f, 1250.1334f,829.8667f, )
        // With vectorScale 1.0666667, scale = 1.0666667 × 7.2352943 ≈ 7.7176.
        projector.scale = view.vectorScale * 7.2352943f
        projector.setDistance(810.6667f)
        projector.setFixed(false)
        view.projector = projector




        // Every part added to seasonBook below is drawn through it, and the town itself is one of
        // its children.
        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.setNativeLandscape(this, 0)

        view.viewHolder.add(seasonBook)

        windModel = WindModel()
        windModel.setContext(context)
        // play starts out as isPlay; later changes arrive through doPlayChange.
        windModel.play = isPlay

        welriVex = TownWelriVex("welriVex")
        val roadList = welriVex.roadArray
        // TownLandscape is built on the first road of welriVex, so roadArray must hold a Street
        // at index 0.
        houseLine = TownLandscape(welriVex, roadList[0] as Street)
        welriVex.add(houseLine)
        welriVex.parallaxDistance = 700f
        seasonBook.add(welriVex)

        val birds = Bird(300f, "birds", "welriVex")
        birds.parallaxDistance = Float.NaN
        birds.type = "crow"

        seasonBook.add(birds)
        birds.setVectorHeight(150f)

        val airplaneSpawner = AirplaneSpawner()
        airplaneSpawner.heightRange = Vector2(500f, 980f)
        airplaneSpawner.distanceRange = Vector2(500f, 2500f)

        seasonBook.add(airplaneSpawner)

        val part = BalloonsPart("balloons", "welriVex")
        part.range = Vector2(350f, 1200f)

        // With vectorScale 1.0666667, this is 1.0666667 × 990 = 1056.
        part.spawnY = view.vectorScale * 990f
        seasonBook.add(part)

        this.balloons = part


        // The tree, snowman and decor are added to welriVex rather than to seasonBook, so they sit
        // inside the town.
        val tree = NewYearTree(169f, "newyearTree", null)
        tree.vectorX = 325f
        tree.vectorY = 1155.1f
        welriVex.add(tree)

        val snow = SnowmanPart("snowman")
        snow.vectorX = 709f
        snow.vectorY = 1161.1f
        snow.distance = 169f
        // This gives 0.6 × 1.0666667 = 0.64.
        snow.scale = view.vectorScale * 0.6f
        welriVex.add(snow)

        val pumpkinDecor = PumpkinDecor()
        welriVex.add(pumpkinDecor)

        // The decor option is read only once, here, so enabling it later does not add ExtraDecor.
        if (context.decorOption.isEnabled) {
            welriVex.add(ExtraDecor())
        }

        val go = TappableGroundPart("tunnelFront", 10f)
        go.parallaxDistance = 700f
        go.snowAlways = true
        seasonBook.add(go)

        // go2 is reused for each of the following parts. Its declared type is LandscapePart, so
        // part-specific setters need a cast.
        var go2: LandscapePart = TappableGroundPart("asphalt", 170f)
        go2.parallaxDistance = 700f
        seasonBook.add(go2)

        go2 = TappableGroundPart("rails", 10f)
        go2.parallaxDistance = 700f
        seasonBook.add(go2)

        go2 = TappableGroundPart("tunnelBack", 10f)
        go2.parallaxDistance = 700f
        seasonBook.add(go2)

        go2 = TrainsPart()
        go2.parallaxDistance = 700f
        // The cast holds because go2 was assigned a TrainsPart just above.
        trainsPart = go2 as TrainsPart
        seasonBook.add(go2)

        go2 = LandscapeOrganizerController("windTurbineBig", 1500f)
        go2.parallaxDistance = 1000f
        seasonBook.add(go2)

        go2 = LandscapeOrganizerController("windTurbineSmall", 2000f)
        go2.parallaxDistance = 1000f
        seasonBook.add(go2)

        go2 = TappableGroundPart("riverValley", 1000f)
        go2.parallaxDistance = 2000f
        (go2 as TappableGroundPart).snowInWinter = true

        seasonBook.add(go2)
        go2 = TappableGroundPart("river", 2000f)
        go2.parallaxDistance = 2000f
        (go2 as TappableGroundPart).snowInWinter = true
        seasonBook.add(go2)

        var mesh = Mesh()
        seasonBook.add(mesh)

        // Built last because it takes windModel. It starts with the current play state.
        val soundController = StationSoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
        this.soundController = soundController
    }

    override fun doPlayChange(play: Boolean) {
        windModel.play = play
        soundController?.setPlay(play)
    }



}
