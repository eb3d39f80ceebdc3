package eggs

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.pelsaLix.Egg

/**
 * An egg of the egg hunt hidden in a landscape: its shell in the egg's colour, with spots when the
 * egg has them, lit like the landscape at its distance (DisplayObject.distance). It follows the egg's changes while on
 * stage. A tap on it finds the egg (as FordBunny's tap finds its eggs); a found egg is not drawn.
 */
class EggSprite(private val egg: Egg, private val view: LandscapeView) : DisplayObjectContainer() {
    private val shell = ColorSheet()
    private val spots = ColorSheet()

    private val onEggChange = EventListener<Any?> { update() }
    private val onContextChange = EventListener<rs.lib.mp.event.DeltaEvent> { updateLight() }
    private val tapListener = TapListener()
    private val onTap = object : TapListener.TapHandler() {
        override fun handle(event: DisplayEvent) {
            egg.setFound(true)
        }
    }

    init {
        name = "egg" + egg.id
        shell.setSize(WIDTH, HEIGHT)
        shell.x = -WIDTH / 2
        shell.y = -HEIGHT
        addChild(shell)
        spots.setSize(WIDTH, HEIGHT / 4)
        spots.x = -WIDTH / 2
        spots.y = -HEIGHT * 5 / 8
        addChild(spots)
        // The shell with half an egg around it, so that a finger finds the small egg.
        hitRect = Rectangle(-WIDTH, -HEIGHT * 3 / 2, WIDTH * 2, HEIGHT * 2)
        isInteractive = true
        tapListener.attach(this, onTap)
        update()
    }

    /** Puts the egg into parent at (x, y) in the parent's map units (before vector scaling). */
    fun place(parent: DisplayObjectContainer, x: Float, y: Float) {
        val vectorScale = view.vectorScale
        this.x = x * vectorScale
        this.y = y * vectorScale
    }

    fun setPosition(parent: DisplayObjectContainer, x: Float, y: Float) = place(parent, x, y)

    override fun doStageAdded() {
        super.doStageAdded()
        egg.onChange.add(onEggChange)
        view.context.onChange.add(onContextChange)
        update()
    }

    override fun doStageRemoved() {
        egg.onChange.remove(onEggChange)
        view.context.onChange.remove(onContextChange)
        super.doStageRemoved()
    }

    private fun update() {
        isVisible = !egg.isFound()
        shell.color = if (egg.color == -1) DEFAULT_COLOR else egg.color
        spots.color = egg.spotColor
        spots.isVisible = egg.spotsVisible
        updateLight()
    }

    private fun updateLight() {
        if (distance.isNaN()) return
        val ct = requestColorTransform()
        view.context.updateColorTransform(ct, distance)
        applyColorTransform()
    }

    private companion object {
        const val WIDTH = 24f
        const val HEIGHT = 32f
        const val DEFAULT_COLOR = 0xf0e0c0
    }
}
