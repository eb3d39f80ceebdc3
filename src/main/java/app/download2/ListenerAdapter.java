/*
 * No-op DownloadListener, so a subclass overrides only the events it cares about.
 */
package app.download2;

import t2.d_2;

public class ListenerAdapter implements DownloadManager.DownloadListener {
    @Override
    public void onTaskAdded(d_2 task, String name) {

    }

    @Override
    public void onTaskProgress(d_2 task, String name, int progress) {

    }

    @Override
    public void onTaskEnqueued(String name, DownloadManager.DownloadCallback callback, long progress) {

    }

    @Override
    public void onTaskRemoved(String name) {

    }

    /**
     * Returns false by default, so a subclass that does not override this never requests a retry.
     */
    @Override
    public boolean shouldRetry(d_2 task) {
        return false;
    }

    @Override
    public void onTaskError(String name) {

    }

    @Override
    public void onNetworkChanged(boolean hasNetwork) {

    }
}
