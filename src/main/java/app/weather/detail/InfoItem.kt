package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * One cell of the phone inspector's grid, showing one value of the moment. The inspector creates
 * an item when a layout first reaches it: the item starts, its view joins the page and it is
 * updated. update re-reads the moment model, refresh (updateStyle) re-applies the text colour.
 */
abstract class InfoItem {
    lateinit var model: PhoneInspector
        private set
    private var created = false

    abstract val view: DisplayObject

    fun isCreated(): Boolean = created

    fun create(model: PhoneInspector, container: DisplayObjectContainer) {
        this.model = model
        start()
        created = true
        container.addChild(view)
        update()
    }

    fun dispose() {
        stop()
        created = false
    }

    fun updateStyle() = refresh()

    abstract fun start()

    abstract fun stop()

    abstract fun update()

    open fun refresh() {}
}
