/*
 * Image button for the location menu whose opacity and focus scale follow its focus and a hidden
 * flag. Each focus change or setHidden call reruns updateAlpha, which picks one of three looks. A
 * left-key focus search from any button except the delete button leaves the menu and goes to the
 * navigation fragment's focus target.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import app.animation2.ScaleFadeAnimator;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
    private final ScaleFadeAnimator focusAnimator;
    private boolean hidden = false;

    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        focusAnimator = new ScaleFadeAnimator(this, 1.2f, 120);
        // The animator starts in its not-visible state; updateAlpha later toggles it with false as
        // the second argument.
        focusAnimator.setVisible(false, true);
        updateAlpha();
    }

    /**
     * Hidden takes priority over focus. A hidden button fades to alpha 0 and leaves the focus
     * animator as it was. An unfocused button dims to 0.3 and an unfocused animator.
     */
    private void updateAlpha() {
        if (hidden) {
            animate().alpha(0);

        } else if (!isFocused()) {
            animate().alpha(0.3f);
            focusAnimator.setVisible(false, false);

        } else {
            animate().alpha(1);
            focusAnimator.setVisible(true, false);
        }
    }

    @Override
    public View focusSearch(int direction) {
        // Only left moves are redirected. getMenuView casts the parent, so the button must sit
        // directly inside a LocationMenuView.
        if (direction == View.FOCUS_LEFT && getId() != R.id.delete_button) {
            return getMenuView().getNavigationFragment().getFocusTarget();
        }

        return super.focusSearch(direction);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateAlpha();
    }

    private LocationMenuView getMenuView() {
        return (LocationMenuView) getParent();
    }

    public void setHidden(boolean hidden) {
        // Repeated calls with the same value return early, so no fade restarts.
        if (this.hidden == hidden) {
            return;
        }

        this.hidden = hidden;
        updateAlpha();
    }
}
