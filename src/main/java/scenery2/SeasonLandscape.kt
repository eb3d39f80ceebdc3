/*
 * Assembles a landscape with the MEDITERRANIAN climate: a view with near and far distances of 1
 * and 200, and a season book holding land, sea, bird, airplane, balloon and pumpkin parts, plus an
 * egg spot when the model enables it. A sound controller follows the landscape's play state and is
 * disposed with it.
 */
package scenery2

import app.airplane.AirplaneSpawner
import balloons.BalloonsPart
import app.render.Vector2
import farsea.FarSea
import seasonal.pumpkin.PumpkinDecoration
import app.seaside.Sea
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.location.climate.ClimateUtil

class SeasonLandscape : Landscape() {

    /**
     * Assigned in doInit; reading it earlier throws, as it is lateinit.
     */
    lateinit var seaLayer: Sea

    private lateinit var soundController: SeasonSoundController

    /**
     * Disposes the sound controller before the base dispose; doInit must have run, since
     * soundController is lateinit.
     */
    override fun doDispose() {
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        climateId = ClimateUtil.MEDITERRANIAN

        val view = LandscapeView(this).apply {
            setNearDistance(1f)
            setFarDistance(200f)
        }
        this.view = view

        val book = SpriteTreeSeasonBook("seasonBook").apply {
            setNativeLandscape(this@SeasonLandscape, 0)
        }
        view.viewHolder.add(book)

        // EggSpot, added later, looks up frontLand_mc/ground_mc, which the FrontLandLayer added
        // here provides.
        book.add(MountainsLayer())
        book.add(FrontLandLayer())
        book.add(BackLandLayer().apply {
            parallaxDistance = 300f
        })
        book.add(FarSea().apply {
            parallaxDistance = 500f
        })
        seaLayer = Sea().apply {
            book.add(this)
        }

        val bird = Bird(distance = 300f, name = "birds", parentName = "sea_mc").apply {
            type = "seagull"
        }
        book.add(bird)
        bird.setVectorHeight(20f)

        book.add(AirplaneSpawner().apply {
            heightRange = Vector2(400f, 750f)
            distanceRange = Vector2(1000f, 2500f)
            visibleRange = 1000f
            identityScale = 0.2f
            planeColor = 0xffffff
        })

        book.add(
            BalloonsPart(
                "balloons",
                "backLand_mc"
            ).apply {
                // Spawn height of 855 in vector units, converted by the view's scale; a
                // vectorScale of 2 gives 1710.
                spawnY = 855 * view.vectorScale
            }
        )

        book.add(
            PumpkinDecoration(distance = 200f).apply {
                worldX  = 677f
                worldY = 943f
                scaleVariance = 0.1f
                scale = 0.75f
            }
        )

        if (context.pelsaLixModel.isEnabled()) {
            book.add(EggSpot())
        }

        // The pause state is applied before start subscribes to context changes and does its first
        // refresh.
        soundController = SeasonSoundController(context)
        soundController.setPlaying(isPlay)
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        soundController.setPlaying(play)
    }

    companion object {
    }

}
