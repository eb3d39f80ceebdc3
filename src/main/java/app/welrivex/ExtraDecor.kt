package app.welrivex

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * The extra street decoration, shown when the decor option is on.
 */
class ExtraDecor : TappableGroundPart("extraDecor", 170f)
