package ui

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/**
 * Colours views from colour resources.
 */
object ViewColors {
    /**
     * Tints the progress bar's indicator and track progress with the colour.
     */
    fun applyColor(progressBar: ProgressBar, colorRes: Int) {
        val color = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, colorRes))
        progressBar.indeterminateTintList = color
        progressBar.progressTintList = color
    }
}
