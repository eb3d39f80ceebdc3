package font

import android.graphics.Bitmap
import text2.GlyphMetrics

/** A glyph with its image, kept until it has been uploaded into the atlas texture. */
class GlyphBitmap(var bitmap: Bitmap?) : GlyphMetrics()
