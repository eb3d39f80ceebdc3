package app.core

/**
 * The host's set-up once the model has loaded.
 */
class AppSetup {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
