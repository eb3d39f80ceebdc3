package rs.lib.mp.thread

/**
 * Thread helpers for code that builds and checks work.
 */
object ThreadHelpers {
    @JvmStatic
    fun currentThreadController(): ThreadController? = ThreadManager.getCurrentController()
}
