package app.thread

import android.os.Looper

/**
 * Checks that code meant for the main thread runs there.
 */
object ThreadGuard {
    fun check() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread: " + Thread.currentThread() }
    }
}
