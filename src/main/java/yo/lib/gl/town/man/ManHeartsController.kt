/*
 * Shows hearts above a man while started. Each tick counts down to the next spawn and, when the
 * countdown runs out, adds a Heart sprite as the man's child. Every live heart then ages: it rises
 * by an amount scaled by the man's vector scale and fades linearly. hearts and ages are parallel
 * lists, index for index.
 */
package yo.lib.gl.town.man

import rs.lib.mp.pixi.DisplayObject

/**
 * On Valentine's day a man in love lets little hearts rise above his head: one every
 * [INTERVAL_MS] of play time, each floating up and fading out over [LIFE_MS].
 */
class ManHeartsController(private val man: Man) {
    private val hearts = ArrayList<DisplayObject>()
    private val ages = ArrayList<Long>()
    private var nextHeartMs = 0L
    private var isStarted = false

    fun start() {
        isStarted = true
        // A countdown of zero makes the first tick add a heart at once.
        nextHeartMs = 0
    }

    fun tick(delta: Long) {
        if (!isStarted || man.isDisposed) return
        nextHeartMs -= delta
        if (nextHeartMs <= 0) {
            nextHeartMs = INTERVAL_MS
            addHeart()
        }
        // The loop walks backwards so that removeAt does not shift entries not yet visited.
        var i = hearts.size - 1
        while (i >= 0) {
            val age = ages[i] + delta
            val heart = hearts[i]
            if (age >= LIFE_MS) {
                heart.parent?.removeChild(heart)
                heart.dispose()
                hearts.removeAt(i)
                ages.removeAt(i)
            } else {
                ages[i] = age
                heart.y = heart.y - RISE_SPEED * man.vectorScale * delta
                // Alpha falls linearly with age; an age of 750 of 1500 ms gives 0.5.
                heart.alpha = 1f - age.toFloat() / LIFE_MS
            }
            i--
        }
    }

    private fun addHeart() {
        // With no sprite for the key, no heart appears this interval, because the countdown was
        // already reset.
        val heart = man.welriVex.actorsSpriteTree.createByKey("Heart") ?: return
        heart.x = (Math.random().toFloat() - 0.5f) * 20 * man.vectorScale
        heart.y = -HEAD_HEIGHT * man.vectorScale
        man.addChild(heart)
        hearts.add(heart)
        ages.add(0L)
    }

    fun dispose() {
        isStarted = false
        for (heart in hearts) {
            heart.parent?.removeChild(heart)
            heart.dispose()
        }
        hearts.clear()
        ages.clear()
    }

    private companion object {
        const val INTERVAL_MS = 1200L
        const val LIFE_MS = 1500L
        const val RISE_SPEED = 0.05f
        const val HEAD_HEIGHT = 190f
    }
}
