package rs.lib.mp.pixi

/**
 * Loads one image file into a texture; path is the file's name with its extension, flags the load
 * mode handed to the loader.
 */
class ImageLoadTask(renderer: MpPixiRenderer, path: String, flags: Int) :
    TextureLoadTask(renderer, path.removeSuffix(".png"), 1) {
    init {
        loadMode = flags
    }
}
