/*
 * Keeps one lazily created FontStyleCache per FontStyle and packs glyph bitmaps row by row into
 * the "reserved" frame of an atlas texture. init must run before any slot is allocated or texture
 * is read. When the texture reloads, the packing cursor goes back to the frame's corner and every
 * style cache is emptied. textureReloadEvent then fires so listeners can request their glyphs
 * again.
 */
package text2

import app.core2.logInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas

/**
 *
 * Storage for FontStyleCache objects
 * Knows about texture and it's sizes
 */
abstract class FontManager {

    /** Atlas texture that the glyphs are drawn into, inside its "reserved" frame */
    lateinit var texture: Texture
        private set

    private var cursorX = 0
    private var cursorY = 0
    private var rowHeight = 0
    private var reservedX = 0
    private var reservedY = 0
    private var reservedWidth = 0
    private val textureReloadEvent = EventSignal<Event>()
    private var styleCache = HashMap<FontStyle, FontStyleCache>()


    /**
     * Cached glyphs are invalidated but kept, and the reload listener is detached only if init
     * ran.
     */
    fun release() {
        styleCache.values.forEach { it.invalidate() }

        if (::texture.isInitialized) texture.reloadEvent.removeListener(textureReloadListener)
    }

    /**
     * Keys compare by FontStyle identity.
     */
    fun getStyleCache(style: FontStyle): FontStyleCache {
        var cache = styleCache[style]
        if (cache == null) {
            cache = createStyleCache(this, style)
            styleCache[style] = cache
        }
        return cache
    }

    /**
     * Make rectangular slot in texture, filling the reserved frame row by row
     */
    fun allocateSlot(size: Point2): Point3 {

        // Slots are separated by a one-pixel gap, and a row ends when the next slot would reach
        // the frame's right edge. Example: frame x 0, width 256, cursorX 250 and a slot 10 wide
        // give 250 + 10 + 1 >= 256, so the slot starts at x 0 one row lower and cursorX becomes
        // 11.
        if (cursorX + size.x + 1 >= reservedX + reservedWidth) {
            cursorX = reservedX
            cursorY += rowHeight + 1
            rowHeight = 0
        }
        val slot = Point3(cursorX.toFloat(), cursorY.toFloat())
        cursorX += size.x.toInt() + 1
        rowHeight = Math.max(size.y.toInt(), rowHeight)
        return slot
    }

    abstract fun createStyleCache(fontManager: FontManager, fontStyle : FontStyle) : FontStyleCache

    fun init(textureAtlas: TextureAtlas) {
        val t = checkNotNull(textureAtlas.getFrame("reserved"))
        reservedX = t.x.toInt()
        reservedY = t.y.toInt()
        reservedWidth = t.width.toInt()
        texture = textureAtlas.texture
        cursorX = reservedX
        cursorY = reservedY + 2
        rowHeight = 0
        texture.reloadEvent.addListener(textureReloadListener)
    }

    fun getTextureReloadEvent(): EventSignal<Event> {
        return textureReloadEvent
    }

    fun getOnTextureReload(): EventSignal<Event> = textureReloadEvent

    private val textureReloadListener = EventListener<Event> {
        logInfo("FontManager.onTextureReload()")
        cursorX = reservedX
        cursorY = reservedY
        rowHeight = 0
        for (cache in styleCache.values) {
            cache.clear()
        }
        textureReloadEvent.dispatch(null)
    }

    companion object

}
