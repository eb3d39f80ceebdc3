/*
 * Contract for an object bound to an Activity and given a model and options.
 */
package app.ui2;

import android.app.Activity;

public interface ActivityBinder {
    void attachTo(Activity activity);


    void setModel(Model model);

    boolean isLoading();

    void setOptions(Options options);

    boolean canShow();
}
