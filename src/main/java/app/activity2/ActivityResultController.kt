/*
 * Routes activity results to callers. The start methods launch an intent for a result, and the
 * host later passes the platform's answer to onActivityResult, directly or through dispatchResult
 * or handleResult. A listener registered for that request code gets the result first. Otherwise a
 * result carrying this controller's own code is broadcast on resultEvent, and any other code
 * returns false as unhandled.
 */
package app.activity2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import log.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

class ActivityResultController {
    class ActivityResult {
        @JvmField
        var success: Boolean = false
        @JvmField
        var data: Intent? = null
        @JvmField
        var extras: Array<Any?> = arrayOf<Any?>()
        @JvmField
        var requestCode: Int = 0
        @JvmField
        var resultCode: Int = 0
    }

    /**
     * Code used by startFromActivity and startRequest. Besides registered codes, it is the only
     * code onActivityResult accepts; it is 50 unless the one-argument constructor sets it.
     */
    private var requestCode: Int = 50
    /**
     * Per-code listeners stay registered after firing until reset. Registering a code again
     * replaces the earlier listener.
     */
    private val listenersByCode: SparseArray<EventListener<ActivityResult>> = SparseArray()
    @JvmField
    var resultEvent: EventSignal<ActivityResult> = EventSignal()

    constructor()

    constructor(requestCode: Int) {
        this.requestCode = requestCode
    }

    private fun dispatchResult(code: Int, result: Int, data: Intent?, extras: Array<Any?>) {
        val r = createResult(code, result, data, extras)
        resultEvent.dispatch(r)
        // clear2 runs after every broadcast, so whatever it clears on resultEvent does not carry
        // over to the next result.
        resultEvent.clear2()
    }

    fun getResultEvent(): EventSignal<ActivityResult> = resultEvent

    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = onActivityResult(requestCode, resultCode, data)

    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>?): Boolean =
        onActivityResult(requestCode, resultCode, data, extras)

    fun reset() {
        resultEvent.clear2()
        listenersByCode.clear()
    }


    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>? = null): Boolean {
        Logger.info("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data)
        val extras = extras ?: arrayOf<Any?>()
        // A registered listener wins even when the code equals this.requestCode, and then
        // resultEvent is not dispatched.
        if (listenersByCode.get(requestCode) != null) {
            listenersByCode.get(requestCode).onEvent(createResult(requestCode, resultCode, data, extras))
            return true
        }
        if (requestCode != this.requestCode) {
            return false
        }
        dispatchResult(requestCode, resultCode, data, extras)
        return true
    }

    fun startFromActivity(activity: Activity, intent: Intent) {
        Logger.info("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.error(e)
            // The toast names the intent's action when it has one, otherwise it ends with "the
            // intent"; nothing was started, so no result will follow.
            Toast.makeText(activity, "No activity or application found to handle" + if (intent.action != null) ": " + intent.action!! else " the intent", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * The result reaches a handler only if code has a registered listener or equals this
     * controller's requestCode.
     */
    fun startForResult(code: Int, fragment: Fragment, intent: Intent) {
        Logger.info("ActivityResultController", "start: code=%d, %s", code, intent)
        try {
            fragment.startActivityForResult(intent, code)
        } catch (e: ActivityNotFoundException) {
            Logger.error(e)
            Toast.makeText(fragment.activity, "No activity or application found to handle" + if (intent.action != null) ": " + intent.action!! else " the intent", Toast.LENGTH_SHORT).show()
        }
    }

    fun registerListener(code: Int, listener: EventListener<ActivityResult>) {
        listenersByCode.put(code, listener)
    }

    fun startRequest(fragment: Fragment, intent: Intent) {
        startForResult(requestCode, fragment, intent)
    }





    companion object {
        private fun createResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>): ActivityResult {
            val result = ActivityResult()

            result.requestCode = requestCode
            result.data = data
            // Only RESULT_OK (-1) counts as success; RESULT_CANCELED (0) and custom codes give
            // false, and the raw value stays in resultCode.
            result.success = Activity.RESULT_OK == resultCode
            result.extras = extras
            result.resultCode = resultCode
            return result
        }
    }
}
