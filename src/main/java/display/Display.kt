package display

import android.content.res.Resources

/** The screen the app draws on. */
object Display {
    /** Pixels per density-independent pixel. */
    fun scaleFactor(): Float = Resources.getSystem().displayMetrics.density
}
