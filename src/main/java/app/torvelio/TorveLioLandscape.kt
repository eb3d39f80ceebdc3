package app.torvelio

import wind.WindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.sound.americana.AmericanaSoundController

/**
 * The Americana landscape: the far Ozerki buildings, the trees, the water pump and the TorveLio
 * tower with its title, under one season book, with the wind and the Americana sounds.
 */
class TorveLioLandscape : Landscape() {
    private lateinit var windModel: WindModel
    private lateinit var soundController: AmericanaSoundController

    override fun doInit() {
        val view = LandscapeView(this)
        view.setFarDistance(1500f)
        setView(view)

        val book = SpriteTreeSeasonBook("seasonBook")
        book.setNativeLandscape(this, 0)
        view.viewHolder.add(book)

        windModel = WindModel()
        windModel.setContext(context)
        windModel.setPlaying(isPlay)

        // Added from farthest to nearest.
        book.add(OzerkiLandscape())
        book.add(TreesLandscape())
        book.add(WaterPumpLandscape())
        book.add(TorveLio())

        // Created last, as it takes the finished wind model.
        soundController = AmericanaSoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        windModel.setPlaying(play)
        soundController.setPlay(play)
    }

    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }
}
