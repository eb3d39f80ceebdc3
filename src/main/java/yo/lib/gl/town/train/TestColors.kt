package yo.lib.gl.town.train

/**
 * The carriage colours that a debug build steps through, one train after another.
 */
val TEST_COLORS = intArrayOf(0x7C3131, 0x385675, 0x517840, 0x8A6A3A, 0x4A4A5A)
