/*
 * Lays out a string as one textured sprite per glyph, wrapping lines at maxWidth and at line
 * feeds, and stacking them by the style's line height. The setters for text, style, spacing and
 * limits only mark the layout dirty. The layout then runs lazily when width or height is read, or
 * in doUpdateTransform. layout calls findLineBreak once per line, reuses sprites by index, hides
 * leftovers and sets shadowDirty. After that, updateShadowSprites copies the placed glyphs into
 * offset shadow sprites held in a container behind the glyphs.
 */
package text2

import app.core2.CrashReporter
import app.util2.AngleUtils
import app.util2.TextUtils2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TextShadow
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sizable
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.setTextureFlags
import kotlin.math.max

open class TextField(fontManager: FontManager, text: String, style: FontStyle) : DisplayObjectContainer(), Sizable {
    val fontManager: FontManager

    private var shadowContainer: DisplayObjectContainer? = null
    private var layoutDirty = false
    /**
     * Public so callers can force a shadow rebuild; the shadow setter and every layout set it, and
     * doUpdateTransform clears it.
     */
    var shadowDirty = false
    var shadow: TextShadow? = null
        set(value) {
            if (field == value) return
            field = value
            shadowDirty = true
        }
    var text: String = text
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private var textWidth = 0f
    private var textHeight = 0f

    /**
     * Reading runs any pending layout first, so the value matches the current text; a value
     * written here is replaced by the next layout.
     */
    override var width: Float
        get() {
            if (this.layoutDirty) {
                this.layout()
                this.layoutDirty = false
            }


            return this.textWidth
        }
        set(value) {
            if (this.textWidth == value) {
                return
            } else {
                this.textWidth = value
            }
        }

    /**
     * Same lazy rule as width; after layout it is the line count times the style's line height.
     */
    override var height: Float
        get() {
            if (this.layoutDirty) {
                this.layout()
                this.layoutDirty = false
            }


            return this.textHeight
        }
        set(value) {
            if (this.textHeight == value) {
                return
            } else {
                this.textHeight = value
            }
        }
    /**
     * Reused output of findLineBreak, holding the half-open character range of the current line.
     */
    val lineRange = Span()

    /**
     * There is no equality check, so assigning even the same style marks the layout dirty; the
     * init block relies on this so a new field starts dirty.
     */
    var style: FontStyle = style
        set(newStyle) {
            field = newStyle
            this.invalidate()
        }

    var letterSpacing = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * -1 means no limit; otherwise layout stops once this many lines are placed, and because the
     * check follows each placed line, 0 still yields one line.
     */
    var maxLines: Int = -1
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * NaN turns wrapping off in findLineBreak; the change test uses AngleUtils.isSameAngle instead
     * of ==.
     */
    var maxWidth: Float = Float.NaN
        set(value) {
            if (AngleUtils.isSameAngle(field, value)) return
            field = value
            invalidate()
        }

    /**
     * Applied with setTextureFlags only when a glyph sprite is first created; changing it does not
     * invalidate or alter sprites already made.
     */
    var renderQuality: Int = 1
    var alignment: Int = -1 /*multiline text alignment: -1 or 0 - left, 2 - right, any other value - center*/

    /**
     * Pooled glyph sprites indexed by glyph order across all lines; entries beyond the current
     * text stay in glyphContainer but are hidden.
     */
    val sprites = ArrayList<TextureSprite>()
    private val shadowSprites = ArrayList<TextureSprite>()
    /**
     * Sprite index of each line's first glyph; when alignment is not left, layout appends one
     * extra entry holding the glyph count, making this list one longer than lineWidths.
     */
    val lineStarts = ArrayList<Int>()
    /**
     * Right edge of each line's last glyph, measured before alignment shifts.
     */
    val lineWidths = ArrayList<Float>()

    override val colorTransform: FloatArray = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f)

    /** glyph container is separated from this TextField's container to place shadow under it */
    val glyphContainer = DisplayObjectContainer()


    /**
     * glyphContainer becomes the first child; a shadow container created later is inserted at
     * index 0 so it draws below it.
     */
    init {
        this.isUpdateEnabled = true
        this.fontManager = fontManager
        this.addChild(this.glyphContainer)
        this.style = style
    }

    
    /**
     * Finds the next line in text[start, end), writes it to output as a half-open range, and
     * returns false when only spaces and line feeds remain. Leading spaces and line feeds are
     * skipped, and a line feed ends the line at the last visible character before it. When
     * maxWidth is exceeded, a Japanese character starts the next line (or forms the line alone if
     * it comes first). Otherwise the line ends at the last of four separator characters before the
     * overflow; if there is none, the line keeps growing. Widths use glyph advance only.
     */
    private fun findLineBreak(start: Int, end: Int, fontStyle: FontStyleCache, output: Span): Boolean {
        var lineStart = start
        var i = start
        while (i < end) {
            val ch = this.text[i]
            if (ch != ' ' && ch != '\n') {
                lineStart = i
                break
            }

            i++
        }

        if (i >= end) {
            return false
        }


        var total = 0f
        val maxWidth = this.maxWidth
        i = lineStart
        while (i < end) {
            var ch = this.text[i]
            // For "ab  \ncd" from 0, the backward scan passes the line feed and two spaces and
            // returns [0, 2); the next call, from 3, skips a space and the line feed and returns
            // [5, 7).
            if (ch == '\n' && lineStart <= i) {
                // the line ends after the last visible character before the line feed
                var j = i
                while (true) {
                    ch = this.text[j]
                    if (ch != '\r' && ch != ' ' && ch != '\n') {
                        output.start = lineStart
                        output.end = j + 1
                        return true
                    }

                    if (j == lineStart) {
                        break
                    }

                    j--
                }
            }

            val charItem = fontStyle.getCharItem(ch)
            total += charItem.advance
            // Overflow is tested after adding the current character, so i is the first character
            // that does not fit.
            if (!java.lang.Float.isNaN(maxWidth) && total > maxWidth) {
                val isJa = TextUtils2.isJapaneseChar(ch)
                if (isJa) {
                    output.start = lineStart
                    output.end = i
                    if (lineStart == i) {
                        output.end = i + 1
                    }

                    return true
                } else {
                    val range = i - 1
                    // The search stops above lineStart, so a separator in first position is never
                    // chosen and the returned line is never empty.
                    if (lineStart + 1 <= range) {
                        for (j in range downTo lineStart + 1) {
                            val previousCharacter = this.text[j]
                            if (32.toChar() == previousCharacter || 45.toChar() == previousCharacter || 47.toChar() == previousCharacter || 46.toChar() == previousCharacter) {
                                output.start = lineStart
                                // The separator is left out of this line, so the next search
                                // starts on it.
                                output.end = j
                                return true
                            }
                        }
                    }
                }
            }

            i++
        }

        // No break was found, so the rest of the text forms one line.
        output.start = lineStart
        output.end = end
        return true
    }

    /**
     * Mirrors the glyph sprites into shadow sprites, offset by the shadow's dx and dy and given
     * its color and alpha, reusing shadow sprites by index.
     */
    private fun updateShadowSprites() {
        val shadow = this.shadow
        if (shadow == null) {
            val shadowSpritesLength = this.shadowSprites.size
            for (i in 0..<shadowSpritesLength) {
                this.shadowSprites[i].isVisible = false
            }
        } else {
            val spritesLength = this.sprites.size

            var beginIndex = 0
            // Counts the leading run of visible glyphs; layout shows the placed glyphs and hides
            // all after them, so this equals the number of placed glyphs.
            while (beginIndex < spritesLength && this.sprites[beginIndex].isVisible) {
                beginIndex++
            }

            val shadowLen = this.shadowSprites.size
            for (i in 0..<beginIndex) {
                val textureSprite = this.sprites[i]
                val texture = textureSprite.textureOrThrow
                val is_new = i >= shadowLen
                if (is_new) {
                    val shadowSprite = TextureSprite(texture)
                    this.shadowSprites.add(shadowSprite)
                    var shadowContainer = this.shadowContainer
                    if (shadowContainer == null) {
                        shadowContainer = DisplayObjectContainer()
                        this.addChildAt(shadowContainer, 0)
                        this.shadowContainer = shadowContainer
                    }

                    shadowContainer.addChild(shadowSprite)
                }

                val shadowSprite = this.shadowSprites[i]
                if (!is_new) {
                    shadowSprite.setTextureChecked(texture)
                }

                shadowSprite.x = textureSprite.x + shadow.dx
                shadowSprite.y = textureSprite.y + shadow.dy
                shadowSprite.scaleX = textureSprite.scaleX
                shadowSprite.scaleY = textureSprite.scaleY
                shadowSprite.color = shadow.getColor()
                shadowSprite.alpha = shadow.getAlpha()
                shadowSprite.isVisible = true
            }

            // Shadows left over from a longer earlier text are hidden, not removed.
            if (shadowLen > beginIndex) {
                for (i in beginIndex..<shadowLen) {
                    this.shadowSprites[i].isVisible = false
                }
            }
        }
    }

    /**
     * Layout must run before the shadow update because it sets shadowDirty and moves the glyphs
     * the shadows copy.
     */
    override fun doUpdateTransform() {
        if (this.layoutDirty) {
            this.layout()
            this.layoutDirty = false
        }

        if (this.shadowDirty) {
            this.updateShadowSprites()
            this.shadowDirty = false
        }
    }

    /**
     * Rebuilds lineStarts, lineWidths, the glyph sprites and the measured size from text. Each
     * character in a span from findLineBreak gets one sprite, placed at the running pen x plus the
     * glyph's x offset, and letterSpacing is added after every glyph. For example, a first advance
     * of 5 with spacing 1 puts the second glyph at pen x 6 plus its own offset. Each line moves
     * posY down by the style height.
     */
    open fun layout() {
        val textLength = this.text.length
        var maxLineWidth = 0f
        this.lineStarts.clear()
        this.lineWidths.clear()
        var posY = 0f

        val spritesLen = this.sprites.size
        var spriteIndex = 0

        val height = this.styleCache().height.toFloat()

        var lineBegin = 0
        while (this.findLineBreak(lineBegin, textLength, this.styleCache(), this.lineRange)) {
            this.lineStarts.add(spriteIndex)
            var i = this.lineRange.start

            var total = 0f
            var lineWidth = 0f
            while (i < this.lineRange.end) {
                val ch = this.text[i]
                val charInfo = this.styleCache().getCharItem(ch)
                val is_new = spriteIndex >= spritesLen
                if (is_new) {
                    val textureSprite = TextureSprite(charInfo.texture, true)
                    textureSprite.setTextureFlags(this.renderQuality)
                    this.sprites.add(textureSprite)
                    this.glyphContainer.addChild(textureSprite)
                }

                val sprite = this.sprites[spriteIndex]
                if (!is_new) {
                    sprite.setTextureChecked(checkNotNull(charInfo.texture))
                }

                sprite.x = total + charInfo.x
                // All glyphs of a line share posY minus the style's ascent, plus their own y
                // offset.
                sprite.y = (0.0f - styleCache().ascent.toFloat()) + posY + charInfo.y
                sprite.isVisible = true
                total += charInfo.advance + this.letterSpacing

                // The line width is the right edge of the last glyph, so trailing letterSpacing is
                // not counted.
                lineWidth = sprite.x + sprite.width
                spriteIndex++
                i++
            }

            posY += height

            try {
                this.lineWidths.add(lineWidth)
            } catch (e: Exception) {
                CrashReporter.setFloat("posY", posY)
                CrashReporter.setString("textToMeasure", this.text)
                CrashReporter.recordException(IllegalStateException("TextField.OutOfMemoryError"))
            }

            // Caps the loop at 1000 lines; beyond that the state is reported through CrashReporter
            // and layout stops.
            if (this.lineWidths.size > 1000) {
                CrashReporter.setFloat("posY", posY)
                CrashReporter.setString("textToMeasure", this.text)
                CrashReporter.recordException(IllegalStateException("LineWidths.size() is too long"))
                break
            }

            maxLineWidth = max(lineWidth, maxLineWidth)
            lineBegin = this.lineRange.end
            // Only one space after the break is skipped here; findLineBreak skips any further
            // spaces and line feeds.
            if (lineBegin < this.text.length && this.text[lineBegin] == ' ') {
                lineBegin++
            }

            if (this.maxLines != -1 && this.lineStarts.size >= this.maxLines) {
                break
            }
        }

        // Sprites past the last placed glyph are hidden, so a shorter text reuses the pool without
        // removing children.
        if (spritesLen > spriteIndex) {
            var i = spriteIndex
            while (i < spritesLen) {
                this.sprites[i].isVisible = false
                i++
            }
        }

        // Glyphs may have moved, so the shadows must be copied again.
        this.shadowDirty = true


        var i = this.alignment
        if (i == -1) {
            i = 0
        }

        // Left alignment keeps sprites at their pen positions; any other value shifts every sprite
        // of a line by one per-line delta.
        if (i != 0) {
            // Sentinel entry, so line lineIndex covers sprite indices from lineStarts[lineIndex]
            // up to lineStarts[lineIndex + 1].
            this.lineStarts.add(spriteIndex)
            val linesCount = this.lineStarts.size - 1

            for (lineIndex in 0..<linesCount) {
                val start = this.lineStarts[lineIndex]
                val end = this.lineStarts[lineIndex + 1]
                val width = this.lineWidths[lineIndex]
                val delta = if (i == 2) {
                    -width
                } else {
                    maxLineWidth / 2.0f - width / 2.0f
                }

                var index = start
                while (index < end) {
                    val sprite = this.sprites[index]
                    sprite.x += delta
                    index++
                }
            }
        }

        // textWidth becomes the widest line before alignment shifts, and textHeight the line count
        // times the line height.
        if (this.textWidth != maxLineWidth || this.textHeight != posY) {
            this.textWidth = maxLineWidth
            this.textHeight = posY
        }
    }

    private fun invalidate() {
        this.layoutDirty = true
    }

    /**
     * Looked up from fontManager for the current style on every call.
     */
    fun styleCache(): FontStyleCache {
        return this.fontManager.getStyleCache(this.style)
    }

    /**
     * The reload listener is registered only while on stage; a reload marks the layout dirty so
     * glyph textures are fetched again.
     */
    override fun doStageAdded() {
        this.fontManager.getOnTextureReload().add(this.invalidateListener)
    }

    override fun doStageRemoved() {
        this.fontManager.getOnTextureReload().remove(this.invalidateListener)
    }

    private val invalidateListener =
        EventListener<Event>{ e: Event ->
            invalidate()
        }
    class Span {
        var start: Int = 0
        var end: Int = 0
    }

    companion object
}
