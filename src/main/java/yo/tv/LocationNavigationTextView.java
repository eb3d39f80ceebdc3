/*
 * Text view for a location entry in navigation that grows and brightens while selected.
 * setSelected drives a scale-and-fade animator, and layout anchors the scaling at the vertical
 * middle of the left edge.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.animation2.ScaleFadeAnimator;

public class LocationNavigationTextView extends TextView {
    private boolean selected;

    private final ScaleFadeAnimator focusAnimator;

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator = new ScaleFadeAnimator(this, 1.4f, 120);
        // Alpha fading is enabled with minAlpha 0.3 as the unselected floor. The view starts
        // unselected.
        focusAnimator.alphaEnabled = true;
        focusAnimator.minAlpha = 0.3f;
        focusAnimator.setVisible(false, true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            // A pivot at x 0 and half the height keeps the left edge fixed while the text scales;
            // a 40 px tall view scales around (0, 20). It is recomputed only when the bounds
            // change.
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The early return keeps repeated calls with the same state from restarting the animation.
        if (this.selected == selected) {
            return;
        }

        this.selected = selected;
        focusAnimator.setVisible(selected, false);
    }
}
