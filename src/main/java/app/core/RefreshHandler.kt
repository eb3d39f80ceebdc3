package app.core

/**
 * Runs after saves have settled: the widgets show what was saved.
 */
class RefreshHandler {
    fun refresh() {
        AppHost.getInstance().cacheManager.updateWidgets()
    }
}
