/*
 * Relative layout that holds the location menu's four buttons and looks them up by id once
 * inflation ends. Through its parent it also gives its buttons a way to reach the navigation
 * fragment.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {

    public LocationMenuButton upButton;
    public LocationMenuButton downButton;
    public LocationMenuButton deleteBetaButton;
    public LocationMenuButton deleteButton;

    public NavigationFragment getNavigationFragment() {
        // Casts the parent, so the menu must be placed directly inside a NavigationView.
        return ((NavigationView) getParent()).navigationFragment;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The fields stay null until inflation finishes, and a button missing from the layout
        // leaves its field null.
        deleteBetaButton = (LocationMenuButton) findViewById(R.id.delete_beta_button);
        upButton = (LocationMenuButton) findViewById(R.id.up_button);
        downButton = (LocationMenuButton) findViewById(R.id.down_button);
        deleteButton = (LocationMenuButton) findViewById(R.id.delete_button);
    }

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
