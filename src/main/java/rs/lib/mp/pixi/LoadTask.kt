package rs.lib.mp.pixi

/** The task that LoaderFactory makes to load a texture. */
typealias LoadTask = TextureLoadTask
