package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root view of the TV side navigation; its children reach the fragment through it.
 */
public class NavigationView extends FrameLayout {
    public NavigationFragment navigationFragment;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
