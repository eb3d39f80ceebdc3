/*
 * Shows debug settings on the same pattern as the advanced screen. The fragment only inflates its
 * XML when created. On start it loads DebugOptions into the switches and builds two list
 * preferences. On pause it writes everything back and applies it. Several items are visible only
 * when Config.logEnabled is set. The geolocation list is also shown for Huawei store builds and
 * offers the plain Android source plus a store-specific fused source. The minimum-hours list
 * offers whole numbers from 6 to 24.
 */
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

        /**
         * Switches hidden by Config.logEnabled still carry the values loaded in onStart, so saving
         * them keeps those settings unchanged.
         */
        private void saveOptions() {
            SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) findPreference("nano_monitor");
            DebugOptions settings = DebugOptions.INSTANCE;
            settings.setNanoMonitorVisible(nanoMonitor.isChecked());

            SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) findPreference("fps_counter");
            settings.setFpsCounterVisible(fpsCounter.isChecked());

            SwitchPreferenceCompat panel = (SwitchPreferenceCompat) findPreference("debug_panel");
            settings.setPanelVisible(panel.isChecked());

            SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) findPreference("parallax_panel");
            DebugOptions.parallax.setPanelVisible(parallaxPanel.isChecked());

            SwitchPreferenceCompat visibilityVisible = (SwitchPreferenceCompat) findPreference("debug_visibility");
            settings.setVisibilityVisible(visibilityVisible.isChecked());

            SwitchPreferenceCompat doNotLockLandscapes = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            settings.setLandscapesLockingDisabled(doNotLockLandscapes.isChecked());

            SwitchPreferenceCompat disableSplashAds = (SwitchPreferenceCompat) findPreference("disable_splash_ads");
            settings.setSplashAdsDisabled(disableSplashAds.isChecked());

            // A null value means nothing is selected, and the stored setting is left alone.
            // Otherwise the entry string, such as "12", is parsed to 12.
            ListPreference locationServicePreference = (ListPreference) findPreference("minimal_hours_to_fill_screen");
            if (locationServicePreference != null) {
                if(locationServicePreference.getValue() != null)
                    settings.setMinHoursToFillScreen(Integer.parseInt(locationServicePreference.getValue()));
            }

            YoModel.options.apply();
            YoModel.options.apply();
        }

        private void updatePreferences() {
            SwitchPreferenceCompat nanoMonitor = (SwitchPreferenceCompat) findPreference("nano_monitor");
            DebugOptions settings = DebugOptions.INSTANCE;
            nanoMonitor.setChecked(settings.isNanoMonitorVisible());

            SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) findPreference("fps_counter");
            fpsCounter.setChecked(settings.isFpsCounterVisible());

            SwitchPreferenceCompat panel = (SwitchPreferenceCompat) findPreference("debug_panel");
            // Hiding the panel switch does not skip loading its checked state, which saveOptions
            // depends on.
            panel.setVisible(Config.logEnabled);
            panel.setChecked(settings.isPanelVisible());

            SwitchPreferenceCompat parallaxPanel = (SwitchPreferenceCompat) findPreference("parallax_panel");
            parallaxPanel.setChecked(DebugOptions.parallax.isPanelVisible());

            SwitchPreferenceCompat visibilityVisible = (SwitchPreferenceCompat) findPreference("debug_visibility");
            visibilityVisible.setChecked(settings.isVisibilityVisible());

            SwitchPreferenceCompat doNotLockLandscapes = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            doNotLockLandscapes.setChecked(settings.isLandscapesLockingDisabled());
            doNotLockLandscapes.setVisible(Config.logEnabled);

            SwitchPreferenceCompat disableSplashAds = (SwitchPreferenceCompat) findPreference("disable_splash_ads");
            disableSplashAds.setChecked(settings.isSplashAdsDisabled());
            disableSplashAds.setVisible(Config.logEnabled);

            setupGeoLocationPreference();
            setupMinHoursPreference();
        }

        private void setupGeoLocationPreference() {
            String selectedLocationService = DebugOptions.INSTANCE.getLocationServiceId();
            // When no service id is stored, the AppHost default is used so that the list can still
            // show a selection.
            if (selectedLocationService == null) selectedLocationService = AppHost.getDefaultLocationService();

            CustomListPreference geoPreference = (CustomListPreference) findPreference("geo_location_monitor");
            // The list is hidden unless logging is enabled or the store is Huawei. Returning early
            // leaves its entries unset.
            if (!Config.logEnabled && !YoModel.store.equals(Store.HUAWEI)) {
                geoPreference.setVisible(false);
                return;
            }

            // Pure Android is always first, and the second entry depends on the store. A Huawei
            // build gets labels ["Pure Android", "Huawei Fused"] with values ["pure_android",
            // "huawei_fused"].
            ArrayList<CharSequence> entries = new ArrayList<>(Collections.singletonList("Pure Android"));
            ArrayList<CharSequence> entryValues = new ArrayList<>(Collections.singletonList("pure_android"));

            if (YoModel.store.equals(Store.HUAWEI)) {
                entries.add("Huawei Fused");
                entryValues.add("huawei_fused");
            } else {
                entries.add("Google Fused");
                entryValues.add("google_fused");
            }
            // A String[] can be used as a CharSequence[] because Java arrays are covariant.
            CharSequence[] typeArray = entries.toArray(new String[0]);
            CharSequence[] typeValuesArray = entryValues.toArray(new String[0]);

            geoPreference.setEntries(typeArray);
            geoPreference.setEntryValues(typeValuesArray);
            geoPreference.setDialogTitle(Strings.get("GeoLocation monitor"));
            // If the id matches none of the values, the summary lookup below finds -1 and no
            // summary is set.
            geoPreference.setValue(selectedLocationService);

            // The new id is stored in DebugOptions immediately, not in onPause. The summary is
            // then set to the matching label. Returning true lets the preference keep the new
            // value.
            geoPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String serviceId = (String) newValue;
                    DebugOptions.INSTANCE.setLocationServiceId(serviceId);
                    // indexOf compares with equals, so the String newValue matches the String
                    // entry values.
                    int index = Arrays.asList(geoPreference.getEntryValues()).indexOf(newValue);
                    if (index != -1) {
                        geoPreference.setSummary(geoPreference.getEntries()[index]);
                    }
                    return true;
                }
            });

            int i = Arrays.asList(geoPreference.getEntryValues()).indexOf(selectedLocationService);
            if (i != -1) {
                geoPreference.setSummary(geoPreference.getEntries()[i]);
            }
        }

        private void setupMinHoursPreference() {
            CustomListPreference minHoursPreference = (CustomListPreference) findPreference("minimal_hours_to_fill_screen");
            if (!Config.logEnabled) {
                minHoursPreference.setVisible(false);
                return;
            }

            // The number is turned into a string so it can match the entry values; for example 10
            // becomes "10". A value outside 6 to 24 matches no entry.
            String minHoursToFill = ""+DebugOptions.INSTANCE.getMinHoursToFillScreen();
            // 19 options starting at 6: i = 0 gives "6" and i = 18 gives "24".
            final int NUM_OPTIONS = 19;
            String[] typeArray = new String[NUM_OPTIONS];
            for(int i = 0; i < NUM_OPTIONS;i++){
                typeArray[i] = "" + (6+i);
            }

            // Labels and values are the same array, so the shown label equals the stored string.
            minHoursPreference.setEntries(typeArray);
            minHoursPreference.setEntryValues(typeArray);
            minHoursPreference.setDialogTitle(Strings.get("Minimal hours to fill screen"));
            minHoursPreference.setValue(minHoursToFill);
        }

        @Override
        protected void onPreferencesReady(final Bundle savedInstanceState) {
            // Only inflation happens here; the preferences are filled in onStart through
            // updatePreferences.
            addPreferencesFromResource(R.xml.debug_settings);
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
