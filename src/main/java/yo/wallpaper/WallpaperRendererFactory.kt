/*
 * Stage factory that builds an AssetHub bound to the renderer it is given.
 */
package yo.wallpaper

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import app.texture.AssetHub

class WallpaperRendererFactory internal constructor() : PixiStage.Factory {
	override fun create(renderer: MpPixiRenderer): PixiStage {
		return AssetHub(renderer)
	}
}
