/*
 * Keeps one partial wake lock, created on the first acquire through the shared instance. It is not
 * reference counted, so repeated acquires only renew its timeout and a single release frees it.
 */
package wakelock

import android.content.Context
import android.os.PowerManager
import app.core2.AppContext

/**
 * The wake lock that keeps the CPU running while an alarm shows.
 */
class WakeLockController private constructor() {
    private var lock: PowerManager.WakeLock? = null

    fun acquire() {
        var l = lock
        if (l == null) {
            val pm = AppContext.context.getSystemService(Context.POWER_SERVICE) as PowerManager
            l = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yo:alarm")
            l.setReferenceCounted(false)
            lock = l
        }
        // Expires after 600000 ms, ten minutes, even if release is never called.
        l!!.acquire(10 * 60 * 1000L)
    }

    fun release() {
        val l = lock ?: return
        if (l.isHeld) l.release()
    }

    fun isHeld(): Boolean = lock?.isHeld == true

    companion object {
        @JvmStatic
        val instance = WakeLockController()
    }
}
