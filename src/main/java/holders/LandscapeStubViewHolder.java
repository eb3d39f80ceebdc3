package holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.landscape.ui2.BaseViewHolder;

/**
 * A card without content: a premium category's card (view type 4), and the square stub views that
 * stand in the lists for banner items.
 */
public class LandscapeStubViewHolder extends BaseViewHolder {
    public static final Factory factory = new Factory();

    public LandscapeStubViewHolder(View itemView, int thumbnailSize) {
        super(itemView);
        itemView.setMinimumHeight(thumbnailSize);
    }

    @Override
    public int getViewType() {
        return 4;
    }

    public static class Factory {
        /** A square view of the given edge for a list item. */
        public View createView(int size, ViewGroup parent) {
            FrameLayout view = new FrameLayout(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            return view;
        }
    }
}
