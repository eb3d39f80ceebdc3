package navigation;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's navigation (up) button: it goes back, as the back key does.
 */
public class NavigationClickListener implements View.OnClickListener {
    private final Activity activity;

    public NavigationClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
