package rs.lib.mp.pixi

/** A sprite tree of particle textures (smoke puffs), read by requireTextures. */
typealias ParticleBook = SpriteTree
