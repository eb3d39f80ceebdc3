package textutil

import app.util3.Utils

/**
 * True when both are null or equal.
 */
fun equalsNullSafe(a: Any?, b: Any?): Boolean = Utils.equalsNullSafe(a, b)
