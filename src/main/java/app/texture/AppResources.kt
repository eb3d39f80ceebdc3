package app.texture

import rs.lib.mp.pixi.SpriteTree

/**
 * The app's resources for the user interface: the sprite tree of the UI symbols (such as the
 * "Heart" of the HUD's spark effect), null until it has been loaded.
 */
object AppResources {
    var spriteTree: SpriteTree? = null

    @JvmStatic
    fun getInstance(): AppResources = this

    fun getAssets(): AppResources = this

    fun getUi(): AppResources = this
}
