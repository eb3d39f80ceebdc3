/*
 * Linear layout that lets one listener of each kind take over focus handling. A focus search asks
 * the search listener first and falls back to the normal search when it gets null. Focus requests
 * into descendants go entirely to the child-focus listener when one is set. Each child focus
 * change is reported to that same listener after the framework has recorded it. Each setter
 * replaces the previous listener, and passing null restores the default behaviour.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout extends LinearLayout {

    private OnChildFocusListener childFocusListener;
    private OnFocusSearchListener focusSearchListener;

    public NavigationContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildFocusListener(OnChildFocusListener childFocusListener) {
        this.childFocusListener = childFocusListener;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener focusSearchListener) {
        this.focusSearchListener = focusSearchListener;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchListener != null) {
            View view = focusSearchListener.onFocusSearch(focused, direction);

            if (view != null) {
                return view;
            }
        }

        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // When a listener is set, its answer is final and the default descendant search is never
        // tried.
        if (childFocusListener != null) {
            return childFocusListener.onRequestFocusInDescendants2(direction, previouslyFocusedRect);
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Super runs first, so the focus chain is already updated when the listener is notified.
        super.requestChildFocus(child, focused);

        if (childFocusListener != null) {
            childFocusListener.onChildFocus(child, focused);
        }
    }

    public interface OnChildFocusListener {
        void onChildFocus(View child, View focused);

        boolean onRequestFocusInDescendants2(int direction, Rect previouslyFocusedRect);
    }

    public interface OnFocusSearchListener {
        View onFocusSearch(View focused, int direction);
    }
}
