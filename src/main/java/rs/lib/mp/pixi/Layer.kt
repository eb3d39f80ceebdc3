package rs.lib.mp.pixi

/** Sprite trees name their container nodes layers. */
typealias Layer = DisplayObjectContainer
