package platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.core2.AppContext
import rs.lib.mp.event.EventSignal

/**
 * Tells when the device screen turns on. The screen-on broadcast can only be received by a
 * receiver registered at run time, which is done on first use.
 */
object ScreenState {
    private val signal: EventSignal<Any> by lazy {
        val signal = EventSignal<Any>()
        AppContext.context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                signal.dispatch(null)
            }
        }, IntentFilter(Intent.ACTION_SCREEN_ON))
        signal
    }

    @JvmStatic
    fun getScreenOnEvent(): EventSignal<Any> = signal
}
