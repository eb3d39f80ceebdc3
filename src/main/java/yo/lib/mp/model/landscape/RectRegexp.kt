package yo.lib.mp.model.landscape

/**
 * A rectangle written as "x,y,width,height", e.g. "0,10.5,100,40"; spaces around the numbers are
 * allowed.
 */
val RECT_REGEXP = Regex("""^\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*$""")
