package rs.lib.mp.pixi

/** The texture that a sub-texture cuts its frame from. */
typealias PixiTexture = Texture
