/*
 * Declares a download queue. Tasks are enqueued by path with priority, progress, request code,
 * request and callback, and then paused, resumed, cancelled or removed by name. Each enqueue's
 * DownloadCallback reports one task's outcome, while registered DownloadListeners see queue-wide
 * events and network changes.
 */
package app.download2;

import s2.c_2;
import t2.d_2;

public interface DownloadManager {
    void addListener(DownloadListener listener);

    void cancel(String name);

    void enqueue(String path, int priority, long progress, int requestCode, c_2 request, DownloadCallback callback);

    boolean isStale(long progress);

    void pause(String name);

    void remove(String name);

    void removeListener(DownloadListener listener);

    void reportProgress(d_2 task, String name, int progress);

    void resume(String name);

    void setEnabled(boolean enabled);

    void shutdown();

    /**
     * Receives start, finish and failure for the task it was enqueued with.
     */
    interface DownloadCallback {
        void onFailed(d_2 task, Exception ex);

        void onFinished(d_2 task);

        void onStarted(d_2 task);
    }

    /**
     * shouldRetry is the only listener method that returns a value, so a listener can influence
     * handling instead of only observing.
     */
    interface DownloadListener {
        void onNetworkChanged(boolean connected);

        void onTaskAdded(d_2 task, String name);

        void onTaskEnqueued(String name, DownloadCallback callback, long progress);

        void onTaskError(String name);

        void onTaskProgress(d_2 task, String name, int progress);

        void onTaskRemoved(String name);

        boolean shouldRetry(d_2 task);
    }
}
