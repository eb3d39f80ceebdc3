/*
 * Assembles the pond landscape in doInit. It sets up a view with a polyline hit tester and a
 * season book, then adds every part to that book: ground, water, trees, birds, airplanes,
 * balloons, snowman, horses, pumpkin, and an optional special part. One WindModel is created
 * before the parts and shared with PondSoundManager, which is started last. Play changes go to
 * both the wind model and the sound manager, and both are disposed before the base class.
 */
package pond

import app.airplane.AirplaneSpawner
import back.PondBackPart
import balloons.BalloonsPart
import app.render.Vector2
import app.landscape.parts.MountainsPart
import pine.PineTree
import seasonal.pumpkin.PumpkinDecoration
import rs.lib.mp.pixi.Point3
import evtalor.HorseArea
import evtalor.EvtaLorPart
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.PolylineHitTester
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.gl.landscape.parts.GroundCover
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class PondLandscape : Landscape() {
	lateinit var pine: PineTree
	lateinit var windModel: WindModel
		private set
	private lateinit var soundController: PondSoundManager

	/**
	 * Gives the horse part a single unmirrored area from x 500 to 825, with distance and parallax
	 * both at 600 and scale 1.2.
	 */
	private fun addHorseAnimation(book: LandscapePart) {
		val horses = EvtaLorPart("horse_mc", "bridge_mc")

		val areas = ArrayList<HorseArea>()
		val area = HorseArea()
		area.enabled = true
		area.mirrored = false
		area.offset = 0f
		area.minX = 500f
		area.maxX = 825f
		areas.add(area)

		horses.areas = areas

		horses.distance = 600f
		horses.parallaxDistance = 600f
		horses.scale = 1.2f

		book.add(horses)
	}

	/**
	 * Reads both lateinit fields, so doInit must have run first; otherwise Kotlin throws
	 * UninitializedPropertyAccessException.
	 */
	override fun doDispose() {
		windModel.dispose()
		soundController.dispose()
		super.doDispose()
	}

	override fun doInit() {
		val view = LandscapeView(this)
		view.setFarDistance(200f)

		setView(view)

		// Points run left to right from x 0 to 960, and the y values give the profile that the
		// view's hit testing follows.
		val polylineTester = PolylineHitTester(arrayOf(
			Point3(0f, 745f),
			Point3(105f, 745f),
			Point3(230f, 680f),
			Point3(320f, 680f),
			Point3(480f, 760f),
			Point3(630f, 730f),
			Point3(710f, 740f),
			Point3(770f, 690f),
			Point3(960f, 726f),
			))

		view.setHitTester(polylineTester)

		// The book is tied to this landscape and put in the view holder before any part is added,
		// so every part below lives inside it.
		val book = SpriteTreeSeasonBook("seasonBook")

		book.setNativeLandscape(this, 0)
		view.viewHolder.add(book)

		// The wind model must exist before PondSoundManager is constructed, because its
		// constructor takes it. It starts in the landscape's current play state.
		windModel = WindModel()
		windModel.setContext(context)
		windModel.setPlaying(isPlay)

		var part: LandscapePart = PondForegroundLayer()
		book.add(part)

		part = MountainsPart()
		book.add(part)

		part = PondBackPart()
		part.parallaxDistance = 400f
		book.add(part)

		pine = PineTree()
		pine.parallaxDistance = 400f
		book.add(pine)

		// The far forest, far field, right forest and center ground all share parallax 600 and get
		// snow in winter, while the 400-parallax parts below do not set snowInWinter.
		part = TappableGroundPart("farForest_mc", 800f)
		part.parallaxDistance = 600f
		part.snowInWinter = true
		book.add(part)

		part = TappableGroundPart("farField_mc", 800f)
		part.parallaxDistance = 600f
		part.snowInWinter = true
		book.add(part)

		part = TappableGroundPart("farRightForest_mc", 800f)
		part.parallaxDistance = 600f
		part.snowInWinter = true
		book.add(part)

		part = TappableGroundPart("centerGround_mc", 600f)
		part.parallaxDistance = 600f
		part.snowInWinter = true
		book.add(part)

		part = TappableGroundPart("smallTrees_mc", 600f)
		part.parallaxDistance = 400f
		book.add(part)

		part = TappableGroundPart("pagoda_mc", 600f)
		part.parallaxDistance = 400f
		book.add(part)

		part = TappableGroundPart("bridgeReflection_mc", 400f)
		part.parallaxDistance = 400f
		book.add(part)

		part = TappableGroundPart("leftWaterStones_mc", 400f)
		part.parallaxDistance = 400f
		book.add(part)

		part = TappableGroundPart("rightWaterStones_mc", 400f)
		part.parallaxDistance = 400f
		book.add(part)

		part = TappableGroundPart("piles_mc", 400f)
		part.parallaxDistance = 400f
		book.add(part)

		part = TappableGroundPart("bridge_mc", 400f)
		part.parallaxDistance = 400f
		book.add(part)

		part = PondWaterPart()
		part.parallaxDistance = 400f
		book.add(part)

		var cover = GroundCover("rightGround_mc", 400f, 600f)
		cover.parallaxDistance = 400f
		cover.winter = true
		book.add(cover)

		val birds = Bird(300f, "birds_mc", "bridge_mc")
		birds.parallaxDistance = 600f
		book.add(birds)
		birds.setVectorHeight(150f)

		val airplane = AirplaneSpawner()
		airplane.heightRange = Vector2(400f, 700f)
		airplane.distanceRange = Vector2(1000f, 2500f)
		book.add(airplane)

		val balloons = BalloonsPart("balloons", "farForest_mc")
		// The ground level is given in vector units and scaled by the view. For example, with
		// vectorScale 2, 825 becomes 1650.
		balloons.setGroundY(825 * view.vectorScale)
		book.add(balloons)

		//snow
		val snowmanPart = SnowmanPart("snowman")
		snowmanPart.vectorX = 720f
		snowmanPart.vectorY = 850f
		book.add(snowmanPart)
		snowmanPart.parallaxDistance = 600f

		addHorseAnimation(book)

		// The pumpkin is positioned in world coordinates with a base scale of 1 and a variance of
		// 0.1.
		val pumpkin = PumpkinDecoration(260f)
		pumpkin.worldX = 920f
		pumpkin.worldY = 930f
		pumpkin.scaleVariance = 0.1f
		pumpkin.scale = 1f
		book.add(pumpkin)

		val sounds = context.pelsaLixModel
		// PondSpecialPart is added only when the egg hunt is on when the landscape is set up;
		// enabling them later does not add it.
		if (sounds.isEnabled()) {
			book.add(PondSpecialPart())
		}

		// setPlaying runs before start, so the sound context's pause state already matches isPlay
		// when start subscribes and runs its first update.
		soundController = PondSoundManager(context, windModel)
		soundController.setPlaying(isPlay)
		soundController.start()
	}

	/**
	 * Keeps the wind model and sounds in step with the landscape's play state.
	 */
	override fun doPlayChange(playing: Boolean) {
		windModel.setPlaying(playing)
		soundController.setPlaying(playing)
	}

	companion object
}
