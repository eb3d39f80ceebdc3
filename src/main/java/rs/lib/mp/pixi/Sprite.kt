package rs.lib.mp.pixi

/**
 * The sprite that callers build from a texture region is the TextureSprite.
 */
typealias Sprite = TextureSprite
