/*
 * Receives an integer progress value reported for a LandscapeViewItem.
 */
package app.callback2;

public interface ProgressListener {
    void onProgress(int progress, app.organizer.LandscapeViewItem item);
}
