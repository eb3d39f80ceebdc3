package search;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.leanback.app.SearchSupportFragment;

/**
 * Leanback search screen that also hands its subclasses the views of its search bar, so that they
 * can place their own views next to it.
 */
public abstract class BaseSearchFragment extends SearchSupportFragment {

    protected Intent createRecognizerIntent() {
        return getRecognizerIntent();
    }

    protected View getSearchFrame() {
        return requireView().findViewById(androidx.leanback.R.id.lb_search_frame);
    }

    protected View getSearchOrb() {
        return requireView().findViewById(androidx.leanback.R.id.lb_search_bar_speech_orb);
    }

    protected View getSearchBarView() {
        return requireView().findViewById(androidx.leanback.R.id.lb_search_bar_items);
    }

    protected RelativeLayout getTitleLayout() {
        return requireView().findViewById(androidx.leanback.R.id.lb_search_bar);
    }
}
