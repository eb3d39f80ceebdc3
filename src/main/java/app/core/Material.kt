package app.core

/**
 * The host's work that runs once the model has loaded.
 */
class Material {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
