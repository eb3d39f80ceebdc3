/*
 * Builds bitmap texture load tasks, found either by a Locator or by a path string, optionally
 * loading into a given texture.
 */
package rs.lib.mp.pixi

import locator.Locator
import app.texture2.BitmapTextureLoadTask

object LoaderFactory {
    fun createLoader(
        renderer: MpPixiRenderer,
        locator: Locator,
        texture: Texture? = null,
    ): LoadTask = BitmapTextureLoadTask(renderer, locator, texture)

    fun createLoaderForPath(
        renderer: MpPixiRenderer,
        path: String,
        texture: Texture? = null,
    ): LoadTask = BitmapTextureLoadTask(renderer, path, texture)
}
