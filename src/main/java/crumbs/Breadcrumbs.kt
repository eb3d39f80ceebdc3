/*
 * Rebuilds every crumb sprite on each layout, left to right; each setter invalidates, so the next
 * layout picks up the change.
 */
package crumbs

import layout.LayoutContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureSprite

/** A row of crumbs, one a page, the selected one drawn with its own texture. */
class Breadcrumbs : LayoutContainer() {
    private var crumb: SubTexture? = null
    private var selectedCrumb: SubTexture? = null
    var count = 0
        set(value) {
            field = value
            invalidate()
        }
    /**
     * An index outside 0 until count matches no crumb, so all crumbs draw the plain texture.
     */
    var selectedIndex = 0
        set(value) {
            field = value
            invalidate()
        }

    fun setCrumb(value: SubTexture) {
        crumb = value
        invalidate()
    }

    fun setSelectedCrumb(value: SubTexture) {
        selectedCrumb = value
        invalidate()
    }

    /**
     * Each crumb advances x by twice its width, so crumbs 10 wide sit at 0, 20 and 40, and three
     * give a size 60 wide by the tallest crumb.
     */
    override fun doLayout() {
        removeChildren()
        var x = 0f
        var h = 0f
        for (i in 0 until count) {
            val sprite = TextureSprite(if (i == selectedIndex) selectedCrumb else crumb)
            sprite.x = x
            addChild(sprite)
            x += sprite.width * 2
            h = maxOf(h, sprite.height)
        }
        setSize(x, h)
    }
}
