package app.preload

/**
 * The preload of a main window started from an activity (the TV window): the window's own
 * preload, which the window reads back in onPreload.
 */
class MainActivityPreloadTask(win: MainWindowBase) : AndroidWindowPreloadTask(win)
