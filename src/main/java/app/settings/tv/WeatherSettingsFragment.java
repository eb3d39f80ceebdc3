/*
 * Shows two rows on the TV weather page, one for current weather and one for the forecast. Each
 * row's subtitle names the provider that WeatherManager resolves for it. A click opens the
 * matching provider list. The subtitles are read once, when the rows are built, and are not
 * refreshed afterwards.
 */
package app.settings.tv;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import i18n.Strings;
import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;

/**
 * The TV weather page: one row for the current-weather provider and one for the forecast
 * provider, each opening its provider list.
 */
public class WeatherSettingsFragment extends BaseGuidedStepFragment {
    /**
     * Action ids of the two rows; onGuidedActionClicked tells the rows apart by these values.
     */
    private static final int CURRENT = 1;
    private static final int FORECAST = 2;

    /**
     * The provider's display name; an unknown id shows as itself.
     */
    public static String getProviderName(String providerId) {
        String name = WeatherManager.getProviderName(providerId);
        return name != null ? name : providerId;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Any id other than CURRENT, FORECAST included, opens the forecast provider list. The new
        // page is added through the parent fragment manager.
        GuidedStepSupportFragment fragment = action.getId() == CURRENT ? new WeatherProvidersFragment() : new ForecastProvidersFragment();
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // The subtitle is the display name of the provider id resolved for "current". An id with
        // no known name shows as the raw id.
        actions.add(new GuidedAction.Builder(getActivity()).id(CURRENT).title(Strings.localize("Current weather"))
                .description(getProviderName(WeatherManager.resolveProviderId("current"))).build());
        // The same lookup as the row above, but for "forecast".
        actions.add(new GuidedAction.Builder(getActivity()).id(FORECAST).title(Strings.localize("Forecast"))
                .description(getProviderName(WeatherManager.resolveProviderId("forecast"))).build());
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(Strings.localize("Weather"), null, getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }
}
