package rs.lib.mp.pixi

/** A task that loads textures for a renderer. */
typealias TextureLoader = TextureLoadTask
