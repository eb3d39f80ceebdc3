package app.window

import app.core2.getWorkerThread
import overlay.PanelBase
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

/**
 * The window's mini games: at most one runs at a time, shown over the HUD (the game host);
 * onChange tells when one starts or ends, on the main thread where the window's guides hear it
 * (games start and end on the GL thread).
 */
class GameController(val win: AppWindow) {
    var game: PanelBase? = null
        private set

    val onChange = EventSignal<Any>()

    private val finishListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            val finished = game
            finished?.finishEvent?.remove(this)
            game = null
            getWorkerThread().post { onChange.dispatch(null) }
            // The game leaves the HUD once its outro has played.
            finished?.runWith {
                win.glView.getGameHost().removeGame()
                finished.dispose()
            }
        }
    }

    fun isActive(): Boolean = game != null

    fun startGame(game: PanelBase) {
        check(this.game == null) { "a game is already running" }
        this.game = game
        game.finishEvent.add(finishListener)
        win.glView.getGameHost().addGame(game)
        game.start()
        getWorkerThread().post { onChange.dispatch(null) }
    }
}
