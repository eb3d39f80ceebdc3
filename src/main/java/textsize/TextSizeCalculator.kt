package textsize

import android.graphics.Paint

/**
 * The text size, in dp, at which a text fits a width in dp: the largest size, made smaller in
 * proportion when the text would be wider.
 */
class TextSizeCalculator {
    @JvmField
    var text: String = ""

    @JvmField
    var widthDp = 0

    private var size = MAX_SIZE_DP

    fun calculate() {
        val paint = Paint()
        paint.textSize = MAX_SIZE_DP
        val width = paint.measureText(text)
        size = if (widthDp <= 0 || width <= widthDp) MAX_SIZE_DP else MAX_SIZE_DP * widthDp / width
    }

    fun getTextSize(): Float = size

    companion object {
        private const val MAX_SIZE_DP = 40f
    }
}
