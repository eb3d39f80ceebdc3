/*
 * Shows a read-only About page: the guidance pane carries the localized title, an unlocalized
 * "Version: " label followed by Platform.FeatureFlags.getVersion(), and the app icon, while
 * onCreateGuidedActions adds nothing, so the page has no selectable rows.
 */
package app.settings.tv;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import platform.Platform;

import java.util.List;

import i18n.Strings;

import yo.app.R;

@SuppressLint("NewApi")
public class AboutFragment extends BaseGuidedStepFragment {
    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = Strings.localize("About");
        // The breadcrumb argument is null, so only the title, description and icon are shown.
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, "Version: " + Platform.FeatureFlags.getVersion(),null,
                ContextCompat.getDrawable(getActivity(),R.drawable.ic_yowindow));
        return guidance;
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
    }
}
