package app.window

import overlay.PanelBase
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

/**
 * The window's mini games: at most one runs at a time; onChange tells when one starts or ends.
 */
class GameController(val win: AppWindow) {
    var game: PanelBase? = null
        private set

    val onChange = EventSignal<Any>()

    private val finishListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            game?.finishEvent?.remove(this)
            game = null
            onChange.dispatch(null)
        }
    }

    fun isActive(): Boolean = game != null

    fun startGame(game: PanelBase) {
        check(this.game == null) { "a game is already running" }
        this.game = game
        game.finishEvent.add(finishListener)
        game.start()
        onChange.dispatch(null)
    }
}
