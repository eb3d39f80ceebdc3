/*
 * Resolves selected color attributes of a style resource into a ThemeColors holder, as an
 * extension on Resources.Theme. Values are read by each attribute's position in attrs. The
 * TypedArray is recycled in a finally block. Accent, primary text and background colors are filled
 * only on API 29+, and textColor on all levels.
 */
package app.util4

import android.annotation.SuppressLint
import android.content.res.Resources
import android.content.res.TypedArray
import android.os.Build

@SuppressLint("InlinedApi")
fun Resources.Theme.getThemeColors(themeId: Int, attrs: IntArray) : ThemeColors {
  val ta = obtainStyledAttributes(themeId, attrs)
  val colors = ThemeColors()
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      readColorsApi29(attrs, ta, colors)
    }
    for (idx in attrs.indices) {
      when (attrs[idx]) {
        android.R.attr.textColor -> colors.color = ta.getColor(idx, 0)
      }
    }
  } finally {
    ta.recycle()
  }

  return colors
}

/**
 * Fields whose attribute is absent from colorAttrs stay untouched, and an unresolved value reads
 * as 0. check throws IllegalStateException if this is called below API 29.
 */
private fun readColorsApi29(colorAttrs: IntArray, ta: TypedArray, colors: ThemeColors) {
  with(ta) {
    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    for (i in colorAttrs.indices) {
      when (colorAttrs[i]) {
        android.R.attr.colorAccent -> colors.accentColor = getColor(i, 0)
        android.R.attr.textColorPrimary -> colors.textColor = getColor(i, 0)
        android.R.attr.colorBackground -> colors.backgroundColor = getColor(i, 0)
      }
    }
  }
}
