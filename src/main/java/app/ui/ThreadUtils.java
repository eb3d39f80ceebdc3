/*
 * Provides a logged blocking sleep, and posts work to the main thread through one Handler that is
 * created when the class loads.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import log.Logger;

public final class ThreadUtils {
    private static final String TAG = "ThreadUtils";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void sleep(long millis) {
        Logger.log(TAG, "sleep: " + millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked Error, so callers need no catch; the finally block
            // still logs the finish.
            throw new Error(e);
        } finally {
            Logger.log(TAG, "sleep: finished");
        }
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
