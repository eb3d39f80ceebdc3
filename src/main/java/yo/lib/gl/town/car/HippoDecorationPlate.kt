package yo.lib.gl.town.car

/**
 * Where a flower sticker goes on the hippie bus: its centre (in the bus symbol's units) and size.
 */
class HippoDecorationPlate(@JvmField val x: Float, @JvmField val y: Float, @JvmField val scale: Float)
