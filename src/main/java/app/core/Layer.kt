package app.core

/**
 * The host's start-up work that runs before the model has loaded. It knows whether the process
 * was started in the background, with no screen of the app shown.
 */
class Layer {
    var isStarted = false
        private set

    val isBackground: Boolean
        get() = !AppHost.getInstance().isActive

    fun start() {
        isStarted = true
    }
}
