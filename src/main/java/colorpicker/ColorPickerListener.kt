package colorpicker

/**
 * A screen that receives the colours picked in a colour picker of its widget configurator.
 */
interface ColorPickerListener {
    fun onColorPicked(key: Int, color: Int)

    fun onColorChanged(key: Int)
}
