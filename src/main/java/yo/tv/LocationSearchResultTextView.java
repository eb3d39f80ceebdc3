/*
 * Text view for one location search result that scales up and brightens while selected.
 * setSelected drives a scale-and-fade animator, and layout anchors the scaling at the vertical
 * middle of the left edge.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.animation2.ScaleFadeAnimator;

public class LocationSearchResultTextView extends TextView {
    private final ScaleFadeAnimator focusAnimator;
    private boolean selected;

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This view uses a smaller scale and a lower alpha floor (1.2 and 0.2) than the navigation
        // entries (1.4 and 0.3).
        focusAnimator = new ScaleFadeAnimator(this, 1.2f, 120);
        focusAnimator.alphaEnabled = true;
        focusAnimator.minAlpha = 0.2f;
        focusAnimator.setVisible(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            // The pivot sits at x 0 and half the height, so a 30 px tall view scales around (0,
            // 15) and keeps its left edge in place. It is set only when the bounds change.
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The early return keeps repeated selection calls from restarting the animation.
        if (this.selected == selected) {
            return;
        }

        this.selected = selected;
        focusAnimator.setVisible(selected, false);
    }
}
