/*
 * Vertical notification panel that inflates its own layout and switches between two tinted copies
 * of one frame drawable. It intercepts every touch, so its children never get any. Its own touch
 * listener reports each event as unhandled, leaving it to the view's normal touch handling.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import yo.app.R;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {
    private Drawable greyBackground;
    private Drawable darkBackground;

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        setOrientation(LinearLayout.VERTICAL);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.transient_notification, this, true);

        setOnTouchListener(this);

        Drawable frame = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
        // Each background is a separate newDrawable copy of the constant state. Tinting one
        // therefore leaves the other, and other users of the frame drawable, unchanged.
        Drawable backgroundDrawable = frame.getConstantState().newDrawable();
        greyBackground = DrawableCompat.wrap(backgroundDrawable);
        DrawableCompat.setTint(greyBackground, ContextCompat.getColor(getContext(), R.color.transient_notification_grey_color));
        backgroundDrawable = frame.getConstantState().newDrawable();
        darkBackground = DrawableCompat.wrap(backgroundDrawable);
        // The dark copy is tinted with a fixed ARGB constant rather than a color resource.
        DrawableCompat.setTint(darkBackground, 0xFF4E0C14);
        // Grey is the starting background.
        ViewCompat.setBackground(this, greyBackground);
    }

    public void showGreyBackground() {
        ViewCompat.setBackground(this, greyBackground);
    }

    public void showDarkBackground() {
        ViewCompat.setBackground(this, darkBackground);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true for every event keeps child views from receiving touches; the events go
        // to this view's own handling instead.
        return true;
    }
}
