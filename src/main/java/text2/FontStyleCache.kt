/*
 * Maps character codes to glyph metrics, rasterizing a character, and so taking a new atlas slot,
 * only on its first request.
 */
package text2

open class FontStyleCache(private val fontManager: FontManager, private val style: FontStyle) {

    private val charItems = HashMap<Int, GlyphMetrics>()
    val rasterizer = GlyphRasterizer(fontManager, style)

    val ascent get() = rasterizer.ascent

    val descent get() = rasterizer.descent

    /**
     * Ascent is negative in Android font metrics, so ascent -12 and descent 4 give a height of 16.
     */
    val height get() = descent - ascent

    open fun invalidate() {
        for (charItem in charItems) {
            charItem.value.invalidate()
        }
    }

    /**
     * Unlike invalidate, this also drops the entries, so each character is rasterized again on
     * next use.
     */
    fun clear() {
        for (charItem in charItems) {
            charItem.value.invalidate()
        }
        charItems.clear()
    }

    fun getCharItem(c: Char): GlyphMetrics {
        var charItem = charItems[c.code]
        if (charItem == null) {
            charItem = rasterizer.rasterizeChar(c)
            charItems[c.code] = charItem
        }
        return charItem
    }



}
