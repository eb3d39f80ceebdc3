/*
 * Shows a Daydream help page with no actions. A custom GuidanceStylist inflates
 * tv_daydream_guidance and fills its help TextView with the daydream_help string parsed as HTML,
 * where DaydreamImageGetter turns the image sources into inline icons.
 */
package app.settings.tv;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import i18n.Strings;

import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamFragment extends BaseGuidedStepFragment {
    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = Strings.localize("Daydream");
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null,"YoWindow",
                ContextCompat.getDrawable(getActivity(),R.drawable.ic_settings_system_daydream_white_48dp));
            return guidance;
    }

    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    /**
     * Maps the image sources "settings" and "daydream" to 24px drawables; any other source returns
     * null.
     */
    private class DaydreamImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            int resId = 0;
            if (source.equals("settings")) {
                resId = R.drawable.ic_settings_white_24px;
            }
            else
            if (source.equals("daydream")) {
                resId = R.drawable.ic_settings_system_daydream_white_24px;
            }
            else
            {
                return null;
            }
            Drawable drawable = getResources().getDrawable(resId);
            // Html draws inline images at the drawable's bounds, so without setBounds the icon
            // would have zero size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new GuidanceStylist() {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, GuidanceStylist.Guidance guidance) {
                // The super call inflates the layout from onProvideLayoutId, so R.id.help must
                // exist in tv_daydream_guidance; otherwise findViewById returns null and setText
                // throws.
                View v = super.onCreateView(inflater, container, guidance);
                TextView text = (TextView)v.findViewById(R.id.help);
                // Html.fromHtml with a flags argument needs API 24; the class-level NewApi
                // suppression covers this call.
                text.setText(Html.fromHtml(getString(R.string.daydream_help), Html.FROM_HTML_MODE_COMPACT, new DaydreamImageGetter(), null));
                return v;
            }

            @Override
            public int onProvideLayoutId() {
                return R.layout.tv_daydream_guidance;
            }
        };
    }
}
