/*
 * Builds a list row by inflating a layout that holds a radio button, a title and a summary into
 * this vertical LinearLayout, then forwards text, checked state and the check listener to those
 * children. The one- and two-argument constructors chain into the three-argument one, which is the
 * only caller of init, so the child references exist before any setter runs.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import yo.app.R;

public class CheckedPropertyView extends LinearLayout {
    private RadioButton myRadioButton;
    private TextView mySummary;
    private TextView myTitle;

    private void init() {
        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.checked_property_view_item, this, true);
        this.myRadioButton = (RadioButton) findViewById(R.id.checked_property_view_item_radioButton);
        this.myTitle = (TextView) findViewById(R.id.checked_property_view_item_title);
        this.mySummary = (TextView) findViewById(R.id.checked_property_view_item_summary);
        setOrientation(VERTICAL);
        // 16 is Gravity.CENTER_VERTICAL, so the children are centred vertically.
        setGravity(16);
    }

    public CheckedPropertyView(Context context) {
        this(context, (AttributeSet) null);
    }

    public CheckedPropertyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setTopBottomPadding(int padding) {
        // The padding goes on the inner layout from the inflated file, not on this view, and the
        // existing left and right padding are kept.
        View layout = findViewById(R.id.checked_property_view_item_layout);
        layout.setPadding(layout.getPaddingLeft(), padding, layout.getPaddingRight(), padding);
    }

    public CheckedPropertyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TextView getSummary() {
        return this.mySummary;
    }

    public TextView getTitle() {
        return this.myTitle;
    }

    public void setChecked(boolean checked) {
        this.myRadioButton.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.myRadioButton.setOnCheckedChangeListener(listener);
    }

    public void setSummary(CharSequence summary) {
        this.mySummary.setText(summary);
    }

    public void setTitle(CharSequence title) {
        this.myTitle.setText(title);
    }
}
