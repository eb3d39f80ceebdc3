/*
 * Drives a "Restore view" button that slides between a hidden and a visible x position over the
 * landscape. updateVisibility decides whether it is shown: the touch controller is transforming, a
 * 10-second timer started when transforming ends is running, or the button is in state 2, and in
 * each case only in layout mode 0. Pressing it returns the landscape view to its default transform
 * and clears the stored orientation transform on the worker thread. init subscribes to locale,
 * transforming, action and state events, a landscape-switch subscription exists only while shown,
 * and detach undoes all of these, stops the timer and disposes the tween.
 */
package app.hud

import animation.Animation
import animation.FloatTween
import app.anim.xProperty
import app.core2.Callback2
import app.core2.logInfo
import app.core2.workerThread
import i18n.Strings
import app.texture.AssetHub
import app.time.DelayTimer
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setX
import text2.setText

@Suppress("ObjectLiteralToLambda")
class RestoreViewController(private val screen: LandscapeHudView) {
    /**
     * NaN equals nothing, so the first animateTo call never returns early.
     */
    private var currentX = Float.NaN

    /**
     * True when the restore button is shown.
     */
    private var shown = false
    private var visibleX: Int = 0
    private var hiddenX: Int = 0
    private var animation: FloatTween? = null
    private val view = Button2()
    private var delayedTask: DelayTimer? = null
    /**
     * Set by requestRefresh so the next change of shown sets visibility at once instead of
     * sliding.
     */
    private var skipNextUpdate = false


    init {
        val stage = checkNotNull(screen.stage)
        val stageSetup = stage.uiManager
        Strings.localeChanged.addFunction(this::onLocaleChange)
        screen.landscapeHost.touchController.transformingChange.addFunction(this::onLandscapeTransformingChange)
        view.useHandCursor = true
        view.setup()
        val style = checkNotNull(stageSetup.theme)
        view.requireTextField().style = style.textStyle
        view.setSkin(screen.buttonSkin())
        val undoTexture = TextureSprite(AssetHub.instance().uiAtlas.requireRegion("undo"))
        view.setIconPosition(0)
        view.add(undoTexture)
        view.actionEvent.addFunction(this::onAction)
        view.stateChangeEvent.addFunction(this::onStateChange)
        view.requireTextField().setText(Strings.get("Restore view"))
        updateVisibility()
    }

    private fun onAction(e: Event) {
        logInfo("action")
        val landscape = screen.landscape
        val transformController = landscape.getView()
        // Without a default transform there is nothing to return to, so nothing else happens, not
        // even clearing the stored transform.
        val before = transformController.defaultTransform ?: return
        transformController.animateTo(before, 0.001f)

        // Direction and info are read here, and only mainInfo is handed to the worker thread.
        val index = checkNotNull(landscape.stage).direction
        val info = checkNotNull(landscape.getInfo())
        val mainInfo = info.mainInfo
        workerThread.post {
            mainInfo.getOrientationInfo(index).transform = null
            mainInfo.invalidateAll()
            mainInfo.apply()
        }
        // Stopping the timer ends the "recently transformed" grace period, so the button hides
        // unless a transform is under way or the button is in state 2.
        if (delayedTask != null) {
            delayedTask!!.stop()
        }

        updateVisibility()
    }

    /**
     * The button is made visible when a slide starts so it can be seen moving out; when the slide
     * ends it stays visible only if shown is still true.
     */
    private val animationListener = object: Animation.Listener {

        override fun onAnimationCancel(animation: Animation) {
        }

        override fun onAnimationEnd(b: Animation) {
            view.setVisible(isShown())
        }

        override fun onAnimationStart(animation: Animation) {
            view.setVisible(true)
        }

    }

    /**
     * Added to the timer's changeEvent so visibility is checked again when the delay changes,
     * letting the button hide once the 10 seconds pass.
     */
    private val landscapeListener = EventListener<Event> { updateVisibility() }

    /**
     * Subscribed only while the button is shown; switching landscape drops the grace period.
     */
    private fun onLandscapeChange(e: Event) {
        if (delayedTask != null) {
            delayedTask!!.stop()
        }
        updateVisibility()
    }

    private fun onLandscapeTransformingChange(value:Any?) {
        val b = screen.landscapeHost.touchController.isTransforming()
        // When a transform ends while shown, one reused timer is restarted: cancel then start
        // resets the 1 * 10 * 1000 = 10000 ms countdown.
        if (!b && shown) {
            var task = delayedTask
            if (task == null) {
                task = DelayTimer(1 * 10 * 1000L, 1).apply {
                    changeEvent.add(landscapeListener)
                }
                delayedTask = task
            }
            task.cancel()
            task.start()
        }
        logInfo("onLandscapeTransformingChange, b=" + b)
        updateVisibility()
    }

    private fun onStateChange(e: Event) {
        // Only state 1 triggers a recompute here.
        if (view.state == 1) {
            updateVisibility()
        }
    }

    private fun onLocaleChange(e: Event) {
        // The text refresh runs through the screen's thread controller rather than on the caller's
        // thread.
        screen.threadController.post(object : Callback2 {
            override fun run() {
                restoreView()
            }
        })
    }

    private fun restoreView() {
        val textField = checkNotNull(view.getTextField())
        textField.setText(Strings.get("Restore view"))
        view.invalidate()
    }

    private fun animateTo(x: Float) {
        if (currentX == x) return
        currentX = x
        var animation = animation
        // The first call creates the tween, puts the button straight at x without animating and
        // returns; for example, the first hide with hiddenX 0 places it at 0 at once.
        if (animation == null) {
            animation = xProperty(view)
            animation.setDuration(500)
            this.animation = animation
            view.setX(x)
            animation.addListener(animationListener)
            return
        }
        animation.setTarget(x)
        // A running slide is cancelled so the tween restarts from its current point toward the new
        // target.
        if (animation.isRunning()) {
            animation.cancel()
        }
        animation.start()
    }

    private fun updateVisibility() {
        // Shown while the landscape is transformed, shortly after that or while the button is in state 2, in layout mode 0 only
        val b = (screen.landscapeHost.touchController.isTransforming() || delayedTask?.isRunning == true || view.state == 2) && (screen.layoutMode == 0)
        val wasVisible = shown
        // Nothing below runs unless shown flips, which keeps the landscape-switch subscription
        // balanced.
        if (wasVisible == b) return
        shown = b
        screen.invalidate()
        val landscapeView = screen.landscapeHost

        if (shown) {
            landscapeView.landscapeSwitched.addFunction(this::onLandscapeChange)
        } else {
            landscapeView.landscapeSwitched.removeFunction(this::onLandscapeChange)
        }

        if (skipNextUpdate) {
            skipNextUpdate = false
            view.setVisible(shown)
            return
        }
        if (shown) {
            // Sliding in waits until the button has a parent; sliding out always runs.
            if (view.parent != null) {
                animateTo(visibleX.toFloat())
            }
        } else {
            animateTo(hiddenX.toFloat())
        }
    }

    fun detach() {
        view.actionEvent.removeFunction(this::onAction)
        view.stateChangeEvent.removeFunction(this::onStateChange)
        Strings.localeChanged.removeFunction(this::onLocaleChange)
        screen.landscapeHost.touchController.transformingChange.removeFunction(this::onLandscapeTransformingChange)
        val landscapeView = screen.landscapeHost
        // The subscription only exists while shown, hence the check.
        if (landscapeView.landscapeSwitched.hasFunction(this::onLandscapeChange)) {
            landscapeView.landscapeSwitched.removeFunction(this::onLandscapeChange)
        }
        val task = delayedTask
        if (task != null) {
            task.changeEvent.remove(landscapeListener)
            if (task.isRunning) {
                task.stop()
            }
            delayedTask = null
        }
        animation?.dispose()
    }

    fun getView(): Button2 {
        return view
    }

    fun isShown() = shown

    /**
     * If shown does not change, updateVisibility returns early and the flag stays set for the next
     * real change.
     */
    fun requestRefresh() {
        skipNextUpdate = true
        updateVisibility()
    }

    /**
     * A new hidden position moves the button now only if it is hidden; otherwise it is used at the
     * next hide.
     */
    fun setHiddenX(value:Int) {
        if (hiddenX == value) return
        hiddenX = value
        if (!shown) {
            animateTo(value.toFloat())
        }
    }

    fun setVisibleX(value:Int) {
        if (visibleX == value) return
        visibleX = value
        if (shown) {
            animateTo(value.toFloat())
        }
    }

    companion object {
    }
}
