/*
 * Runs a scripted promo sequence in two phases. `start` turns playback off, lets the subclass
 * prepare the scene in `onPrepare`, then clears the current thread's queue and chains nested
 * callbacks, so `startTime` and `play` are set only after several more queue passes. Separately,
 * `loadPlaceAndSeason` may wait for a landscape load task, then for the landscape view's content
 * load, before `applySeasonAndStart` sets the season and calls the subclass's `onStart`.
 */
package app.promo

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.BaseScript
import rs.lib.mp.thread.ThreadControllers
import yo.lib.mp.gl.landscape.core.Landscape

abstract class BasePromoScript(protected var controller: PromoController) : BaseScript() {
    protected var startTime: Float = 0f
    private var seasonId: String = "daySwipe"
    private var debugSeasonId: String? = null

    override fun start() {
        super.start()
        // Playback stays off while `onPrepare` sets up the scene; only the innermost queued
        // callback turns it back on.
        this.play = false
        this.onPrepare()
        val q = checkNotNull(ThreadControllers.getCurrent()).queue
        // Clearing drops tasks already pending on this thread, so none of them run between the
        // delay passes.
        q.clear()
        // playback starts only after several passes of the queue
        q.add {
            // Clears again anything queued since the first clear, before the remaining chain of
            // passes continues.
            q.clear()
            q.add {
                q.add {
                    q.add {
                        q.add {
                            this.startTime = System.currentTimeMillis().toFloat()
                            this.play = true
                        }
                    }
                }
            }
        }
    }

    protected abstract fun onPrepare()

    protected abstract fun onStart()

    /**
     * `debugSeasonId` is stored first because `applySeasonWhenReady` reads it later, possibly
     * after an asynchronous load. When `placeId` is null or `loadLandscape` returns no task, the
     * season is applied at once.
     */
    protected fun loadPlaceAndSeason(placeId: String?, season: String?) {
        val app = this.controller.app
        this.debugSeasonId = season
        if (placeId != null) {
            val task = app.loadLandscape(placeId, true)
            if (task != null) {
                task.onFinishSignal.add(this.seasonAppliedListener)
                return
            }
        }

        applySeasonWhenReady()
    }

    private fun applySeasonWhenReady() {
        val app = this.controller.app
        if (this.debugSeasonId != null) {
            val momentModel = app.glModel.momentModel
            // Throws if the moment model has no day yet.
            momentModel.day!!.setDebugSeasonId(this.debugSeasonId!!)
        }

        val hud = app.glView.hud
        hud.landscapeController.context.ticker.reset()
        val landscapeView = hud.landscape
        // While content is still loading, application is deferred to a `SeasonAppliedListener`,
        // which removes itself after firing, so it runs once per load.
        if (landscapeView.contentTask?.isRunning == true) {
            landscapeView.onFinishLoad.add(SeasonAppliedListener(landscapeView, this))
        } else {
            this.applySeasonAndStart()
        }
    }

    private fun applySeasonAndStart() {
        val app = this.controller.app
        // The season applied is `seasonId`, not `debugSeasonId`; `onStart` runs only after this.
        app.glView.hud.landscape.setSeason(this.seasonId)
        this.onStart()
    }

    private val seasonAppliedListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            applySeasonWhenReady()
        }
    }

    class SeasonAppliedListener internal constructor(private val landscape: Landscape, private val script: BasePromoScript) : EventListener<Event> {
        override fun onEvent(e: Event) {
            this.landscape.onFinishLoad.remove(this)
            script.applySeasonAndStart()
        }
    }
}
