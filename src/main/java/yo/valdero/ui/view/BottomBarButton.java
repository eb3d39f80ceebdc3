package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A tool button of the photo editor's bottom bar: its icon above its caption.
 */
public class BottomBarButton extends AppCompatTextView {
    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setCaption(String caption) {
        setText(caption);
    }

    public void setButtonDrawable(Drawable drawable) {
        setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }
}
