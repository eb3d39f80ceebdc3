package app.texture

import rs.lib.mp.pixi.Light

/**
 * Where the user interface atlas drawn for a texture resolution lies: its size folder, as
 * TextureAtlasLoadTask puts it before a file name ("xhdpi/ui" for resolution 3), and the name of
 * its load task.
 */
object Layer {
    fun atlasPathFor(resolution: Int): String = Light.getSizeFolders()[resolution] + "/ui"

    fun atlasNameFor(resolution: Int): String = "ui atlas, " + Light.getSizeFolders()[resolution]
}
