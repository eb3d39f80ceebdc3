/*
 * Keeps a horizontal row of badges in which only enabled badges are shown. doInit creates three
 * badges. start starts each badge, subscribes to its dispatcher and adds the enabled ones. After
 * that, each BadgeEvent adds or removes its badge to match isEnabled. updateBadgeLayout aims the
 * positioner at the HUD, and doDispose unsubscribes and disposes the badges.
 */
package app.pelsaLix

import app.graphics.HorizontalLayout
import app.tooltip.DisplayGroup
import app.window.AppWindow
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Positioner
import rs.lib.mp.pixi.addOrRemoveChild

class BadgeBar(private val win: AppWindow) : DisplayGroup(createTheme()) {
    private var badges = ArrayList<BaseBadge>()
    private var positioner = Positioner(this)

    init {
        // The bar takes the size of its badges: the HUD places it by its height.
        isAutoLayout = true
    }
    private val badgeListener = object : EventListener<Any> {
        override fun onEvent(e: Any?) {
            // The cast assumes that every event on a badge dispatcher is a BadgeEvent; any other
            // type throws.
            val event = e as BadgeEvent
            val badge = event.badge
            this@BadgeBar.addOrRemoveChild(event.badge, badge.isEnabled())
        }
    }

    override fun doDispose() {
        val n = badges.size
        for (i in 0 until n) {
            val badge = badges[i]
            // The listener is removed before the disposed check, so already disposed badges are
            // unsubscribed too.
            badge.dispatcher.remove(badgeListener)

            if (badge.isDisposed) continue

            badge.dispose()
        }
        badges.clear()
        if (positioner.isRunning) {
            positioner.cancel()
        }

        super.doDispose()
    }

    override fun doInit() {
        super.doInit()

        badges.add(HolidayBadge(win))
        badges.add(PelsaLixBadge(win))
        badges.add(FootballWidget(win))
    }

    fun start() {
        val n = badges.size
        for (i in 0 until n) {
            val badge = badges[i]
            badge.start()
            badge.dispatcher.add(badgeListener)
            // Disabled badges stay subscribed, so a later BadgeEvent can still add them.
            if (!badge.isEnabled()) continue


            addChild(badge)
        }
    }

    fun updateBadgeLayout(isVisible: Boolean) {
        val hud = win.glView.hud
        x = 0f
        positioner.setTarget(hud)
        val doAnimate = isVisible
        positioner.setMode(if (doAnimate) 1 else 2)
        positioner.start()
    }

    companion object {
        private fun createTheme(): HorizontalLayout {
            return HorizontalLayout()
        }
    }
}
