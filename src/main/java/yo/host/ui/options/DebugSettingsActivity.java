package yo.host.ui.options;

import app.core.AppHost;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.activity.HostActivity;

import app.core2.Config;

import app.settings.ThemedPreferenceFragment;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;

public class DebugSettingsActivity extends HostActivity {
    public DebugSettingsActivity() {
        super(AppHost.getInstance().taskRunner, android.R.id.content);
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        setTitle(Strings.get("Debug"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends ThemedPreferenceFragment {

        private void saveOptions() {
            SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) d("nano_monitor");
            DebugOptions settings = DebugOptions.INSTANCE;
            settings.setNanoMonitorVisible(nanoMonitor.J0());

            SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) d("fps_counter");
            settings.setFpsCounterVisible(fpsCounter.J0());

            SwitchPreferenceCompat panel = (SwitchPreferenceCompat) d("debug_panel");
            settings.setPanelVisible(panel.J0());

            SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) d("parallax_panel");
            DebugOptions.parallax.setPanelVisible(parallaxPanel.J0());

            SwitchPreferenceCompat visibilityVisible = (SwitchPreferenceCompat) d("debug_visibility");
            settings.setVisibilityVisible(visibilityVisible.J0());

            SwitchPreferenceCompat doNotLockLandscapes = (SwitchPreferenceCompat) d("do_not_lock_landscapes");
            settings.setLandscapesLockingDisabled(doNotLockLandscapes.J0());

            SwitchPreferenceCompat disableSplashAds = (SwitchPreferenceCompat) d("disable_splash_ads");
            settings.setSplashAdsDisabled(disableSplashAds.J0());

            ListPreference locationServicePreference = (ListPreference) d("minimal_hours_to_fill_screen");
            if (locationServicePreference != null) {
                // A list with no selection gives null and leaves the stored value unchanged;
                // values are the numeric strings built in setupMinHoursPreference.
                if(locationServicePreference.V0() != null)
                    settings.setMinHoursToFillScreen(Integer.parseInt(locationServicePreference.V0()));
            }

            YoModel.options.apply();
            YoModel.options.apply();
        }

        private void updatePreferences() {
            SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) d("nano_monitor");
            DebugOptions settings = DebugOptions.INSTANCE;
            nanoMonitor.K0(settings.isNanoMonitorVisible());

            SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) d("fps_counter");
            fpsCounter.K0(settings.isFpsCounterVisible());

            SwitchPreferenceCompat panel = (SwitchPreferenceCompat) d("debug_panel");
            panel.D0(Config.logEnabled);
            panel.K0(settings.isPanelVisible());

            SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) d("parallax_panel");
            parallaxPanel.K0(DebugOptions.parallax.isPanelVisible());

            SwitchPreferenceCompat visibilityVisible = (SwitchPreferenceCompat) d("debug_visibility");
            visibilityVisible.K0(settings.isVisibilityVisible());

            SwitchPreferenceCompat doNotLockLandscapes = (SwitchPreferenceCompat) d("do_not_lock_landscapes");
            doNotLockLandscapes.K0(settings.isLandscapesLockingDisabled());
            doNotLockLandscapes.D0(Config.logEnabled);

            SwitchPreferenceCompat disableSplashAds = (SwitchPreferenceCompat) d("disable_splash_ads");
            disableSplashAds.K0(settings.isSplashAdsDisabled());
            disableSplashAds.D0(Config.logEnabled);

            setupGeoLocationPreference();
            setupMinHoursPreference();
        }

        private void setupGeoLocationPreference() {
            String selectedLocationService = DebugOptions.INSTANCE.getLocationServiceId();
            // With no stored choice, the default location service is shown as selected.
            if (selectedLocationService == null) selectedLocationService = AppHost.getDefaultLocationService();

            CustomListPreference geoPreference = (CustomListPreference) d("geo_location_monitor");
            // Hidden unless logging is on or the store is Huawei; the Huawei store offers Huawei
            // Fused instead of Google Fused.
            if (!Config.logEnabled && !YoModel.store.equals(Store.HUAWEI)) {
                geoPreference.D0(false);
                return;
            }

            ArrayList<CharSequence> entries = new ArrayList<>(Collections.singletonList("Pure Android"));
            ArrayList<CharSequence> entryValues = new ArrayList<>(Collections.singletonList("pure_android"));

            if (YoModel.store.equals(Store.HUAWEI)) {
                entries.add("Huawei Fused");
                entryValues.add("huawei_fused");
            } else {
                entries.add("Google Fused");
                entryValues.add("google_fused");
            }
            CharSequence[] typeArray = entries.toArray(new String[0]);
            CharSequence[] typeValuesArray = entryValues.toArray(new String[0]);

            geoPreference.X0(typeArray);
            geoPreference.Y0(typeValuesArray);
            geoPreference.P0(Strings.get("GeoLocation monitor"));
            geoPreference.Z0(selectedLocationService);

            // Saves the chosen service at once rather than in saveOptions, and updates the summary
            // to the matching entry label.
            geoPreference.w0(new Preference.d_2() {
                @Override
                public boolean h(Preference preference, Object newValue) {
                    String serviceId = (String) newValue;
                    DebugOptions.INSTANCE.setLocationServiceId(serviceId);
                    // indexOf returns -1 for a value not among the entries, in which case the
                    // summary is left unchanged.
                    int index = Arrays.asList(geoPreference.U0()).indexOf(newValue);
                    if (index != -1) {
                        geoPreference.z0(geoPreference.S0()[index]);
                    }
                    return true;
                }
            });

            int i = Arrays.asList(geoPreference.U0()).indexOf(selectedLocationService);
            if (i != -1) {
                geoPreference.z0(geoPreference.S0()[i]);
            }
        }

        private void setupMinHoursPreference() {
            CustomListPreference minHoursPreference = (CustomListPreference) d("minimal_hours_to_fill_screen");
            if (!Config.logEnabled) {
                minHoursPreference.D0(false);
                return;
            }

            String minHoursToFill = ""+DebugOptions.INSTANCE.getMinHoursToFillScreen();
            // 19 options from 6 to 24 hours: 6 + 0 through 6 + 18.
            final int NUM_OPTIONS = 19;
            String[] typeArray = new String[NUM_OPTIONS];
            for(int i = 0; i < NUM_OPTIONS;i++){
                typeArray[i] = "" + (6+i);
            }

            minHoursPreference.X0(typeArray);
            // Entries and values are the same strings, so the value parses back directly as the
            // hour count.
            minHoursPreference.Y0(typeArray);
            minHoursPreference.P0(Strings.get("Minimal hours to fill screen"));
            minHoursPreference.Z0(minHoursToFill);
        }

        @Override
        protected void onPreferencesReady(final Bundle savedInstanceState) {
            m(R.xml.debug_settings);
            doNothing();
        }

        @Override
        public void onPause() {
            saveOptions();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            updatePreferences();
        }

        private void doNothing() {
        }
    }
}
