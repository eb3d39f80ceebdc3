/*
 * Builds a summer hill scene in doInit. It creates a LandscapeView with parallax and near/far
 * distances, then fills a season book set to "summer" with hills, crows, balloons, ground,
 * tappable ground parts and an airplane spawner. The foreground sticks go straight into the view
 * holder instead. A WindModel is created there too, and its play flag follows the landscape
 * through doPlayChange. doInit must run before doDispose or doPlayChange, because both read the
 * lateinit windModel.
 */
package app.hills

import app.airplane.AirplaneSpawner
import balloons.BalloonsPart
import app.render.Vector2
import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.gl.landscape.parts.GroundCover
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.Sticks
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class SummerLandscape: Landscape() {
	/**
	 * Assigned only in doInit, so disposing or changing play before init throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var windModel: WindModel
	lateinit var foreground: Sticks
	lateinit var balloons: BalloonsPart


	override fun doInit() {
		val view = LandscapeView(this)
		view.setParallaxScale(30f, 18f)
		view.setNearDistance(1f)
		view.setFarDistance(500f)
		setView(view)

		// Every part below except the foreground is added to this book, which is given the
		// "summer" override.
		val seasonBook = SpriteTreeSeasonBook("seasonBook")
		seasonBook.setSeasonOverride("summer")
		view.viewHolder.add(seasonBook)

		windModel = WindModel().also {
			it.setContext(context)
			// Starts from the current play state; later changes arrive through doPlayChange.
			it.play = isPlay
		}

		// distant hills
		seasonBook.add(HillsLandscape())

		// crows
		seasonBook.add(Bird(500f, "birds", "ground").also {
			it.type = "crow"
			it.setVectorHeight(125f)
		})

		// balloons
		seasonBook.add(BalloonsPart("balloons", "ground").also {
			// The width scales with the view, so a vectorScale of 2 gives 1344.
			it.setWidth(672 * view.vectorScale)
			this.balloons = it
		})


		seasonBook.add(GroundCover("ground", 50f, 1000f).also {
			it.distance = 5000f
			it.parallaxDistance = 500f
			it.winter = true
		})
		seasonBook.add(TappableGroundPart("tree", 500f).also {
			it.parallaxDistance = 500f
		})
		seasonBook.add(TappableGroundPart("house", 700f).also {
			it.parallaxDistance = 500f
		})
		seasonBook.add(TappableGroundPart("fenceFront", 700f).also {
			it.parallaxDistance = 500f
		})
		seasonBook.add(TappableGroundPart("fenceBack", 700f).also {
			it.parallaxDistance = 500f
		})
		seasonBook.add(TappableGroundPart("pond", 700f).also {
			it.parallaxDistance = 500f
		})

		// Added to the view holder rather than the season book, so it carries its own "summer"
		// override.
		val foreground = Sticks("foreground").also {
			it.setWindLevel(-160f)
			it.customDir = "landscape/foreground/burdocks"
			it.parallaxDistance = 300f
			it.setSeasonOverride("summer")
		}
		view.viewHolder.add(foreground)
		this.foreground = foreground

		seasonBook.add(AirplaneSpawner().also {
			// Both ranges are given as Vector2 pairs: height 500 to 628 and distance 1200 to 2000.
			it.heightRange = Vector2(500f, 628f)
			it.distanceRange = Vector2(1200f, 2000f)
		})
	}

	override fun doDispose() {
		// The wind model is released before the base class disposes the rest.
		this.windModel.dispose()
		super.doDispose()
	}

	override fun doPlayChange(play: Boolean) {
		windModel.play = play
	}

	companion object
}
