/*
 * Assembles the valley scene. doInit creates the view, a season book that holds every part, a
 * shared wind model and a sound controller. It then adds ground, water, animal, decoration and sky
 * parts, most with a fixed parallax distance. Parts such as FirTrees read windModel by casting the
 * landscape, so it is created before any part is added. Play changes go to the wind model and the
 * sound controller, and disposal releases both before the base class.
 */
package scenery

import app.airplane.AirplaneSpawner
import balloons.BalloonsPart
import seasonal.pumpkin.PumpkinDecoration
import random.RandomUtils
import app.render.Vector2
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.TappableGroundPart
import yo.lib.sound.ValleySoundController

class ValleyLandscape : Landscape() {
    /**
     * Shared with parts that cast their landscape to ValleyLandscape; it is set only inside
     * doInit, so reading it earlier throws.
     */
    lateinit var windModel: WindModel
        private set
    private lateinit var soundController: ValleySoundController

    /**
     * Assumes doInit ran, since both lateinit fields are read without checks.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        view.setFarDistance(1200f)
        this.setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook").also {
            it.setNativeLandscape(this, 0)
        }
        view.viewHolder.add(seasonBook)

        // Created before any part is added and synced with the current play state.
        val windModel = WindModel().also {
            this.windModel = it
            it.attach(context)
            it.setPlay(this.isPlay())
        }

        // Parallax distances take four values: 1000 for front, firs, stump, snowman and pumpkin;
        // 1500 for sheep, bird, village hill, village, woodland and balloons; 2000 for mountains;
        // 1200 for the rest, except the airplane spawner, which gets none.
        var front = TappableGroundPart("front", 50f)
        front.snowInWinter = true
        front.parallaxDistance = 1000f
        seasonBook.add(front)

        var firs = FirTrees()
        firs.parallaxDistance = 1000f
        seasonBook.add(firs)

        var stump = TappableGroundPart("stump", 50f).apply {
            snowInWinter = true; parallaxDistance = 1000f
        }
        seasonBook.add(stump)

        val hillLeft = TappableGroundPart("hillLeft", 500f).apply {
            snowInWinter = true; parallaxDistance = 1200f
        }
        seasonBook.add(hillLeft)

        // Haystacks, fence, barn, windmill and village do not set snowInWinter here, unlike the
        // hills, bushes and bridge pair.
        val haystack1 = TappableGroundPart("haystack1", 400f)
        seasonBook.add(haystack1)
        haystack1.parallaxDistance = 1200f

        val haystack2 = TappableGroundPart("haystack2", 400f)
        seasonBook.add(haystack2)
        haystack2.parallaxDistance = 1200f

        val fence = TappableGroundPart("fence", 350f)
        seasonBook.add(fence)
        fence.parallaxDistance = 1200f

        val sheep = SheepMeadow()
        seasonBook.add(sheep)
        sheep.parallaxDistance = 1500f

        val barn = TappableGroundPart("barn", 450f)
        seasonBook.add(barn)
        barn.parallaxDistance = 1200f

        val windMill = WindmillLandscape("windMill", 450f)
        seasonBook.add(windMill)
        windMill.parallaxDistance = 1200f

        val bridge = TappableGroundPart("bridge", 1500f)
        bridge.snowInWinter = true
        seasonBook.add(bridge)
        bridge.parallaxDistance = 1200f

        val bridgeShadow = TappableGroundPart("bridgeShadow", 1500f)
        bridgeShadow.snowInWinter = true
        seasonBook.add(bridgeShadow)
        bridgeShadow.parallaxDistance = 1200f

        val riverPart = RiverWaterPart()
        seasonBook.add(riverPart)
        riverPart.parallaxDistance = 1200f


        val riverBushRight = TappableGroundPart("riverBushRight", 400f)
        riverBushRight.snowInWinter = true
        riverBushRight.parallaxDistance = 1200f
        seasonBook.add(riverBushRight)


        val riverBushLeft = TappableGroundPart("riverBushLeft", 1000f)
        riverBushLeft.snowInWinter = true
        riverBushLeft.parallaxDistance = 1200f
        seasonBook.add(riverBushLeft)

        val bird = Bird(500f, "birds","hillLeft")
        seasonBook.add(bird)
        // The bird gets its own parallax distance; riverBushLeft keeps the 1200 given just above.
        bird.parallaxDistance = 1500f
        bird.setVectorHeight(500f)

        val villageHill = TappableGroundPart("villageHill", 1500f).also {
            it.snowInWinter = true
            it.parallaxDistance = 1500f
            seasonBook.add(it)
        }

        // Unlike its neighbours, the village is a FarGroundPart with no height argument.
        val village = FarGroundPart("village").also {
            it.parallaxDistance = 1500f
            seasonBook.add(it)
        }

        val woodland = TappableGroundPart("woodland", 2000f).also {
            it.snowInWinter = true
            it.parallaxDistance = 1500f
            seasonBook.add(it)
        }

        val hillRight = TappableGroundPart("hillRight", 1000f).also {
            it.snowInWinter = true
            it.parallaxDistance = 1200f
            seasonBook.add(it)
        }

        val hillRightFrontForest = TappableGroundPart("hillRightFrontForest", 1000f).also {
            it.snowInWinter = true
            it.parallaxDistance = 1200f
            seasonBook.add(it)
        }

        val hillRightBackForest = TappableGroundPart("hillRightBackForest", 1800f).also {
            it.snowInWinter = true
            it.parallaxDistance = 1200f
            seasonBook.add(it)
        }

        val fir = FirRow()
        fir.parallaxDistance = 1200f
        seasonBook.add(fir)

        val snowman = SnowmanPart("snowman")
        snowman.vectorX = 250f
        snowman.vectorY = 950f
        snowman.parallaxDistance = 1000f
        seasonBook.add(snowman)

        val airplaneSpawner = AirplaneSpawner()
        airplaneSpawner.visibleRange = 1000f
        airplaneSpawner.identityScale = 0.1f
        // Height and distance ranges are given as two-value vectors, 400..820 and 350..1100.
        airplaneSpawner.heightRange = Vector2(400f, 820f)
        airplaneSpawner.distanceRange = Vector2(350f, 1100f)
        seasonBook.add(airplaneSpawner)

        val balloons = BalloonsPart("balloons", "hillRight")
        // Balloons appear either left or right of the middle of the scene
        balloons.xProvider = object : BalloonsPart.XProvider(balloons) {
            override fun computeX(): Float {
                // 40% of the time x is drawn from 0..350, otherwise from 650..1280, both then
                // multiplied by vectorScale, so 350..650 is skipped; with scale 2 the left case
                // yields 0..700.
                val v = if (Math.random() < 0.4) {
                    RandomUtils.randomFloat(0f, 350f) * view.vectorScale
                } else {
                    RandomUtils.randomFloat(650f, 1280f) * view.vectorScale
                }
                return v
            }
        }
        // Base y uses the same vector scale as x, so balloon placement follows the view's scale.
        balloons.setBaseY(890 * view.vectorScale)
        balloons.parallaxDistance = 1500f
        seasonBook.add(balloons)

        val mountains = MountainRow()
        seasonBook.add(mountains)
        mountains.parallaxDistance = 2000f

        val pumpkin = PumpkinDecoration(50f)
        pumpkin.parallaxDistance = 1000f
        pumpkin.worldX = 240f
        pumpkin.worldY = 954f
        pumpkin.scaleVariance = 0.1f
        pumpkin.scale = 1.0f
        seasonBook.add(pumpkin)

        val decorOption = context.decorOption
        // Checked once during doInit, so the second snowman exists only if the option was enabled
        // at that moment.
        if (decorOption.isEnabled) {
            val secondSnowman = SecondSnowmanPart()
            seasonBook.add(secondSnowman)
        }


        // Built after the parts with the same wind model and started at the current play state;
        // doPlayChange keeps it in step afterwards.
        this.soundController = ValleySoundController(context, windModel)
        soundController.setPlay(this.isPlay())
        soundController.start()
    }

    /**
     * Like doDispose, this needs doInit to have run first, or the lateinit fields throw.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    companion object {
    }
}
