package yo.lib.gl.town.car

/**
 * Colours of a lorry: the body, and the two colours of its box; a one-colour style paints all
 * three alike.
 */
class LorryStyle(@JvmField val color1: Int, @JvmField val color2: Int, @JvmField val color3: Int) {
    constructor(color: Int) : this(color, color, color)
}
