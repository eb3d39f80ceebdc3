/*
 * Reads every named region rectangle from AtlasData once, at construction, into a map. Lookups
 * then pair a stored rectangle with the one shared texture as a SubTexture or a TextureSprite.
 * Names can be listed by prefix in case-insensitive order to gather animation frames. dispose
 * disposes that shared texture, which every SubTexture and sprite made here draws from.
 */
package rs.lib.mp.pixi

import atlas.AtlasData
import app.core2.Config

class TextureAtlas(
    val texture: Texture,
    atlas: AtlasData,
) {
    /**
     * Keyed by region name; a repeated name keeps the last region read.
     */
    private val regions = mutableMapOf<String, Rectangle>()

    init {
        val count = atlas.regionCount()
        for (i in 0 until count) {
            val region = atlas.region(i)
            val name = region.name()
            // Missing or non-numeric coordinates become 0.
            val frame =
                Rectangle(
                    parseIntOrZero(region.left()),
                    parseIntOrZero(region.top()),
                    parseIntOrZero(region.width()),
                    parseIntOrZero(region.height()),
                )
            // Split points are applied only when both splitX and splitY are present.
            val splitX = if (region.splitX() != null) region.splitX() else null
            val splitY = if (region.splitY() != null) region.splitY() else null
            if (splitX != null && splitY != null) {
                frame.setSplitLeft(parseIntOrZero(splitX))
                frame.setSplitTop(parseIntOrZero(splitY))
            }
            regions[name] = frame
        }
    }

    /**
     * An empty prefix takes every region. When a list is passed, its earlier elements also appear
     * in the returned array.
     */
    fun getSubTextures(
        prefix: String = "",
        list: ArrayList<SubTexture>? = null,
    ): Array<SubTexture> {
        val result = list ?: ArrayList<SubTexture>()
        for (name in listNamesWithPrefix(prefix)) {
            val subTexture = findRegion(name)
            if (subTexture != null) {
                result.add(subTexture)
            }
        }

        return result.toTypedArray()
    }

    /**
     * Sorting is textual, not numeric, so "walk10" comes before "walk2".
     */
    fun listNamesWithPrefix(prefix: String): List<String> {
        val list = ArrayList<String>()
        for (name in regions.keys) {
            // Index 0 means the name starts with prefix; an empty prefix matches all names.
            if (name.indexOf(prefix) == 0) {
                list.add(name)
            }
        }
        list.sortWith(
            object : Comparator<String> {
                override fun compare(left: String?, right: String?): Int {
                    if (left == null && right == null) {
                        return 0
                    }
                    if (left == null) {
                        return -1
                    }
                    if (right == null) {
                        return 1
                    }

                    return left.compareTo(right, ignoreCase = true)
                }
            },
        )
        return list
    }

    /**
     * null, "" and text such as "12px" all give 0; "12" gives 12.
     */
    fun parseIntOrZero(s: String?): Int {
        if (s == null || s == "") {
            return 0
        }
        try {
            return s.toInt()
        } catch (e: NumberFormatException) {
            return 0
        }
    }

    /**
     * A missing name throws when Config.crashReportingEnabled is set, and returns null otherwise,
     * so callers of the nullable methods see null only in the second case.
     */
    fun findRegion(name: String): SubTexture? {
        val frame = regions[name]
        if (frame == null) {
            if (Config.crashReportingEnabled) {
                throw RuntimeException("BETA, region not found, name=$name")
            }
            return null
        }
        // Each call makes a new SubTexture, but it shares the stored Rectangle, so changing its
        // frame changes the atlas entry too.
        return SubTexture(texture, frame)
    }

    fun createImage(name: String): TextureSprite? {
        val subTexture = findRegion(name) ?: return null
        val image = TextureSprite(subTexture)
        image.name = name
        return image
    }

    fun getTexture(name: String): SubTexture? = findRegion(name)

    fun createSprite(name: String): TextureSprite? = createImage(name)

    /** The regions named prefix and a frame number, in name order: the frames of a movie clip. */
    fun load(prefix: String): Array<SubTexture> = listNamesWithPrefix(prefix).filter { it.substring(prefix.length).all(Char::isDigit) }.mapNotNull { findRegion(it) }.toTypedArray()

    /** The symbols (sprites, movie clips) drawn from this atlas, once their loader has given them. */
    var spriteTree: SpriteTree? = null

    /**
     * Throws IllegalStateException for a missing name when findRegion returns null rather than
     * throwing.
     */
    fun requireRegion(name: String): SubTexture {
        return checkNotNull(findRegion(name))
    }

    fun requireImage(name: String): TextureSprite {
        return checkNotNull(createImage(name))
    }

    /**
     * Every SubTexture and sprite made from this atlas loses its texture too.
     */
    fun dispose() {
        texture.dispose()
    }

    /**
     * Returns the stored rectangle itself, or null for a missing name, without the throw
     * findRegion may raise.
     */
    fun getFrame(name: String): Rectangle? {
        return regions[name]
    }
}
