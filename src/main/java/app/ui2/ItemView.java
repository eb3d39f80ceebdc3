/*
 * View holder contract. bind takes an ItemInfo, and the getters expose the root view and the child
 * widgets for title, subtitle, icon, detail, action button, rating bar, price and count.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public interface ItemView {
    void bind(ItemInfo info);

    View getView();
    TextView getTitleView();
    TextView getSubtitleView();
    ImageView getIconView();
    TextView getDetailView();
    Button getActionButton();
    RatingBar getRatingBar();
    TextView getPriceView();
    TextView getCountView();
}
