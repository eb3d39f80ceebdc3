package core

import rs.lib.mp.thread.ThreadController

/**
 * The main platform's threads, for code that reaches them through an object.
 */
object PlatformMain {
    fun getEventLoop(): ThreadController = app.core2.getEventLoop()
}
