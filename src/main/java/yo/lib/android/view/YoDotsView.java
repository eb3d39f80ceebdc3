/*
 * Horizontal row of indicator dots. setItemsCount throws away all children and inflates a fresh
 * dot per item, and setSelected marks at most one dot as activated. The drawable from
 * setDrawableRes is read only while setItemsCount creates dots, so it must be set first to affect
 * them.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import yo.app.R;

public class YoDotsView extends LinearLayout {
    private int drawableRes;

    public YoDotsView(Context context) {
        this(context, (AttributeSet) null);
    }

    public void setItemsCount(int n) {
        removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        for (int i = 0; i < n; i++) {
            View child = inflater.inflate(R.layout.yo_dots_view_item, this, false);
            // drawableRes stays 0 until setDrawableRes is called, and a background resource of 0
            // leaves the dot without a background.
            child.setBackgroundResource(this.drawableRes);
            addView(child);
        }
    }

    public void setSelected(int i) {
        int n = getChildCount();
        for (int k = 0; k < n; k++) {
            // Only the child at index i is activated and all others are cleared, so 1 with three
            // dots activates the middle one; an index outside 0..count-1 clears every dot.
            getChildAt(k).setActivated(i == k);
        }
    }

    public YoDotsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoDotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    public void setDrawableRes(int drawableRes) {
        this.drawableRes = drawableRes;
    }
}
