/*
 * Lets the user choose the forecast weather provider. onCreateGuidedActions loads the selected
 * location, builds provider entries for a USA or non-USA station, and checks the row whose
 * providerId equals the stored forecast provider, using "default" when none is stored. Row ids are
 * indices into providers. A click only records the choice; onStop writes it to WeatherManager and
 * applies it through WeatherSettingsUtil when it differs from the value read at creation.
 */
package app.settings.tv;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import weather.settings.ForecastSettingsViewModel;
import weather.settings.ProviderEntry;
import weather.settings.WeatherSettingsUtil;

import java.util.List;
import java.util.Objects;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.weather.WeatherManager;

import app.core2.Config;

public class ForecastProvidersFragment extends BaseGuidedStepFragment {

    private WeatherSettingsUtil settings;
    private List<ProviderEntry> providers;
    private String selectedProviderId;
    /**
     * The provider id read when the rows were built; onStop compares the current selection against
     * it.
     */
    private String initialProviderId;

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        boolean assertLog = Config.logEnabled;
        int index = (int) action.getId();
        ProviderEntry item = providers.get(index);
        String providerId = item.providerId;
        // "default" and the empty id both become null, which onStop writes back as "default".
        selectedProviderId = ("default".equals(providerId) || "".equals(providerId)) ? null : providerId;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        settings = new WeatherSettingsUtil();
        settings.loadSelectedLocation();

        LocationInfo info = settings.getStationLocation();
        boolean isUsa = info.isUsa();
        List<ProviderEntry> items = ForecastSettingsViewModel.buildProviderItems(isUsa);
        String selectedProvider = "default";
        // A null stored id means no explicit provider, which is shown as the "default" row.
        String providerId = WeatherManager.getProviderId("forecast");
        if (providerId != null) {
            selectedProvider = providerId;
        }
        initialProviderId = selectedProvider;
        selectedProviderId = selectedProvider;

        for (int i = 0; i < items.size(); i++) {
            ProviderEntry item = items.get(i);
            // The station text becomes the row description; entries without a station get an empty
            // one.
            String station = item.station == null ? "" : item.station.toString();

            String description = station;
            GuidedAction.Builder builder = new GuidedAction.Builder(getActivity()).id(i).title(item.name).checkSetId(1).description(description);
            GuidedAction action = builder.build();
            // If nothing matches, initialProviderId keeps the stored id and the check on stop still sees
            // any later click as a change.
            if (item.providerId.equals(selectedProvider)) {
                initialProviderId = selectedProvider;
                selectedProviderId = selectedProvider;
                action.setChecked(true);
            };
            actions.add(action);
        }
        // providers is assigned after the loop, so click ids index the same list the rows were
        // built from.
        providers = items;
    }


    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = Strings.localize("Weather forecast");
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null, getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
        return guidance;
    }

    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }

    @Override
    public void onStop() {
        // Without a ready host the selection is dropped and nothing is saved.
        if (!isHostReady()) {
            super.onStop();
            return;
        }

        // Compares contents; a null selection after a stored "default" is not a change.
        if (!Objects.equals(initialProviderId, selectedProviderId)
                && !("default".equals(initialProviderId) && selectedProviderId == null)) {
            String providerId = selectedProviderId;
            // Example: with a stored "default" and a click on a row with id "x", initial is
            // "default" and selected is "x", so "x" is stored. Clicking the default row instead
            // leaves selected null, and the write is skipped.
            WeatherManager.setProviderId("forecast", providerId == null ? "default" : providerId);
            settings.applyChanges();
        }
        super.onStop();
    }
}
