/*
 * Attaches to an Activity with a LaunchMode, reports readiness, and launches a Model with
 * LaunchParams.
 */
package app.ui2;

import android.app.Activity;

public interface ModelLauncher {
    void launchIn(Model currentModel, LaunchParams launchParams);

    boolean isReady();

    void attachTo(Activity activity, LaunchMode launchMode);
}
