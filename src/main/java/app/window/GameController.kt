package app.window

/**
 * The window's mini games.
 */
class GameController(val win: AppWindow)
