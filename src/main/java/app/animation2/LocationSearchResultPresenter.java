/*
 * Renders each search result row as a single label view, inflated from
 * location_search_result_item, with no header presenter. Binding sets the label from the row's
 * header item and puts click and focus listeners on the row view. A click hands the header item to
 * the row's item-clicked listener as the clicked item, and focus toggles the label's selected
 * state. Each view holder also gets a ResultItemBridge that forwards child item clicks to the same
 * listener and is cleared on unbind.
 */
package app.animation2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

/**
 * A Presenter for rendering a row of search query response. RowPresenter is the one used
 * for search results, while {@link LocationSearchResultTextView} renders individual search result.
 */
public class LocationSearchResultPresenter extends RowPresenter {

    /**
     * Holds the label view and the bridge created in initializeRowViewHolder;
     * onUnbindRowViewHolder relies on itemBridge being set.
     */
    public static class ResultViewHolder extends RowPresenter.ViewHolder {
        public LocationSearchResultTextView labelView;
        final LocationSearchResultPresenter presenter;
        ItemBridgeAdapter itemBridge;

        public ResultViewHolder(View view, LocationSearchResultPresenter presenter) {
            super(view);
            labelView = view.findViewById(R.id.location_label);
            this.presenter = presenter;
        }
    }

    public LocationSearchResultPresenter() {
        // Rows draw no separate header; the label shows the header item's name instead.
        setHeaderPresenter(null);
    }

    /**
     * Reports the row's header item as the clicked item, where the search fragment keeps its
     * SearchItem, with the row view holder passed as both holders.
     */
    static void onItemClickDispatch(RowPresenter.ViewHolder vh, Row row, View view) {
        if (vh.getOnItemViewClickedListener() != null) {
            vh.getOnItemViewClickedListener().onItemClicked(
                    vh, row.getHeaderItem(), vh, row);
        }
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        ((ResultViewHolder) holder).itemBridge.clear();
        super.onUnbindRowViewHolder(holder);
    }

    /**
     * Left empty, so rows keep their look when frozen.
     */
    @Override
    public void freeze(RowPresenter.ViewHolder holder, boolean freeze) {
    }

    /**
     * Left empty, so select level changes do nothing here, and the default select effect is turned
     * off below.
     */
    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder holder) {
    }

    @Override
    public final boolean isUsingDefaultSelectEffect() {
        return false;
    }

    @Override
    protected  RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params of the XML root are not applied.
        View view = layoutInflater.inflate(R.layout.location_search_result_item, null);
        return new ResultViewHolder(view, this);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
        super.initializeRowViewHolder(vh);
        ResultViewHolder rowVh = (ResultViewHolder) vh;
        final ResultViewHolder selected = rowVh;
        rowVh.itemBridge = new ResultItemBridge(selected);
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        final Row row = (Row) item;
        final ResultViewHolder rowVh = (ResultViewHolder) vh;
        rowVh.labelView.setText(row.getHeaderItem().getName());
        // Lastly we update onClickListener and onFocusChangeListener
        vh.view.setOnClickListener((view) -> onItemClickDispatch(vh, row, view));
        // Focus, rather than selection, drives the label's highlight through setSelected.
        vh.view.setOnFocusChangeListener((view, hasFocus) -> onItemFocusChanged(vh, view, hasFocus));
    }

    static void onItemFocusChanged(RowPresenter.ViewHolder vh, View view, boolean hasFocus) {
        ResultViewHolder holder = (ResultViewHolder) vh;
        holder.labelView.setSelected(hasFocus);
    }

    /**
     * Tied to one row view holder; bound child views report their presenter holder and item
     * together with this row's holder and row.
     */
    class ResultItemBridge extends ItemBridgeAdapter {
        ResultViewHolder viewHolder;

        ResultItemBridge(ResultViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        private void dispatchItemClick(ItemBridgeAdapter.ViewHolder vh, View view) {
            if (viewHolder.getOnItemViewClickedListener() != null) {
                BaseOnItemViewClickedListener listener = viewHolder.getOnItemViewClickedListener();
                Presenter.ViewHolder presenterViewHolder = vh.getViewHolder();
                Object item = vh.getItem();
                Row row = viewHolder.getRow();
                listener.onItemClicked(presenterViewHolder, item, viewHolder, row);
            }
        }

        @Override
        public void onBind(ItemBridgeAdapter.ViewHolder vh) {
            // The click listener is set only if the row has an item-clicked listener at bind time.
            if (viewHolder.getOnItemViewClickedListener() != null) {
                vh.getViewHolder().view.setOnClickListener((view) ->
                        dispatchItemClick(vh, view)
                );
            }
        }

        @Override
        public void onAddPresenter(Presenter presenter, int position) {
        }

        @Override
        protected void onCreate(ItemBridgeAdapter.ViewHolder vh) {
            if (vh.itemView instanceof ViewGroup) {
                // Let the whole item take part in transitions as one group
                TransitionHelper.setTransitionGroup((ViewGroup) vh.itemView, true);
            }
        }

        @Override
        public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder holder) {
            // Copies the row's activated state onto each child view as it attaches.
            viewHolder.syncActivatedStatus(holder.itemView);
        }

        @Override
        public void onUnbind(ItemBridgeAdapter.ViewHolder holder) {
        }

    }
}
