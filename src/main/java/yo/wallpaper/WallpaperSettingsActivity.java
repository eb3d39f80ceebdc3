/*
 * Hosts the live wallpaper settings screen and applies a landscape picked for the home location.
 * The inner preference fragment fills its switches and sound slider from WallpaperOptions in
 * loadSettings and writes them back in saveSettings on pause. setupPreferences titles each entry
 * and drops those that do not fit the launch context. Tapping the landscape entry starts the
 * picker with request code 1, and its result reaches onLandscapeSelected. That method either
 * stores the landscape at once or first runs a ContentLandscapeLoader behind a progress dialog.
 * setHomeLandscape then writes the id to the location model, and the fragment reloads.
 */
package yo.wallpaper;

import app.activity.HostActivity;
import core.AppHolder;
import log.Logger;
import display.ScreenInfo;
import app.core.AppHost;
import i18n.Strings;
import app.activity2.Intents;
import landscape.ContentLandscapeLoader;
import alarm.WallpaperOptions;
import app.settings.ThemedPreferenceFragment;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.file.StreamTextReader;
import rs.lib.mp.task.Task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import java.util.Objects;

import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.SoundPreference;
import yo.lib.mp.model.StoreUtil;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

public class WallpaperSettingsActivity extends HostActivity<WallpaperSettingsActivity.WallpaperSettingsFragment> {
    /**
     * Non-null only while a dialog is showing; showProgress and dismissProgress check it so
     * dialogs never stack and are never cancelled twice.
     */
    private ProgressDialog progressDialog;

    /**
     * Loader for a content: landscape; finishListener reads its resolved id when it finishes.
     */
    private ContentLandscapeLoader landscapeTask;
    /**
     * Copied from the picker result before applyLandscape runs; setHomeLandscape uses it to decide
     * whether the id goes to the geo location info or to the home city entry.
     */
    private boolean selectToGeoLocation;
    /**
     * Handles the loader's finish: it detaches itself, then on the main thread either stores the
     * loaded id and reloads the fragment, or, when the loader produced no id, only closes the
     * dialog.
     */
    final EventListener<Event> finishListener = new EventListener<Event>() {
        private void applyLandscapeAndDismiss(String landscapeId) {
            dismissProgress();
            setHomeLandscape(landscapeId);
            WallpaperSettingsFragment fragment = getFragment();
            // The fragment may be gone by the time the posted work runs, so a null fragment only
            // skips the reload.
            if (fragment != null) fragment.loadSettings();
        }

        @Override
        public void onEvent(Event event) {
            if (landscapeTask == null) {
                return;
            }
            landscapeTask.onFinishSignal.remove(this);
            String landscapeId = landscapeTask.getLandscapeId();
            if (landscapeId != null) {
                AppHolder.getInstance().getMainThread().post(() -> applyLandscapeAndDismiss(landscapeId));
            } else {
                AppHolder.getInstance().getMainThread().post(() -> dismissProgress());
            }
        }
    };


    public WallpaperSettingsActivity() {
        // android.R.id.content places the fragment as the activity's whole content view.
        super(AppHost.getInstance().taskRunner, android.R.id.content);
    }

    private void dismissProgress() {
        if (progressDialog == null) return;
        progressDialog.cancel();
        progressDialog = null;
    }

    private void applyLandscape(String landscapeId) {
        String contentId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdOrNull(landscapeId);
        if (contentId != null && StreamTextReader.isUrl(contentId) && contentId.startsWith("content:")) {
            landscapeTask = new ContentLandscapeLoader(contentId);
            landscapeTask.onFinishSignal.add(finishListener);
            showProgress();
            landscapeTask.start();
            return;
        }
        setHomeLandscape(landscapeId);
        WallpaperSettingsFragment fragment = getFragment();
        // In this synchronous path the fragment is required; a missing one throws
        // NullPointerException here.
        Objects.requireNonNull(fragment);
        fragment.loadSettings();
    }

    /**
     * Set landscape for the home location
     */
    private void setHomeLandscape(String landscapeId) {
        LocationManager locationManager = AppHost.getInstance().getModel().getLocationManager();
        // Resolves the home id to its city id first, so the landscape is stored on the city entry
        // rather than the alias.
        // Null when the home city id cannot be resolved; then only the geo location info is set.
        LocationInfo locationInfo = LocationInfoCollection.getOrNull(locationManager.resolveCityIdOrNull(locationManager.resolveHomeId()));
        // For example, with selectToGeoLocation set and id L, the city entry gets "#global" and
        // the geo location info gets L; otherwise the city entry gets L and the geo info is
        // untouched.
        if (selectToGeoLocation) {
            GeoLocationInfo info = locationManager.getGeoLocationInfo();
            if (locationInfo != null) locationInfo.setLandscapeId("#global");
            info.setLandscape(landscapeId);
        } else if (locationInfo != null) {
            locationInfo.setLandscapeId(landscapeId);
        }
        // The manager is still invalidated and applied when locationInfo is null, so a geo-only
        // change goes through those calls too.
        if (locationInfo != null) locationInfo.apply();
        locationManager.invalidate();
        locationManager.apply();
    }


    private void showProgress() {
        if (progressDialog != null) return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(Strings.g("Please wait..."));
        // Not cancelable, so the user cannot dismiss it; only dismissProgress closes it once the
        // loader finishes.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        // Volume keys on this screen adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle(Strings.g("Wallpaper"));
    }

    /**
     * Ignores a null intent and any result other than RESULT_OK. The picker returns the chosen id
     * in selectedLandscapeId and the geo flag in extra_select_to_geo_location, which defaults to
     * false.
     */
    public void onLandscapeSelected(int action, Intent data) {
        if (data == null) {
            Logger.warn("onLandscapeOrganizerFinish(), intent is null, skipped");
            return;
        }
        switch (action) {
            case RESULT_OK:
                selectToGeoLocation = data.getBooleanExtra("extra_select_to_geo_location", false);
                String landscapeId = data.getStringExtra("selectedLandscapeId");
                applyLandscape(landscapeId);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int action, Intent data) {
        // Results arriving before isAsyncReady returns true are dropped, not queued.
        if (!isAsyncReady()) return;
        switch (requestCode) {
            // request sent by openLandscapeOrganizer()
            case 1:
                onLandscapeSelected(action, data);
                break;
        }
    }

    @Override
    protected WallpaperSettingsFragment createFragment(Bundle savedInstanceState) {
        return new WallpaperSettingsFragment();
    }

    public static class WallpaperSettingsFragment extends ThemedPreferenceFragment {

        /**
         * Pairs the shown home landscape id with whether it came from the geo location;
         * loadSettings always records false.
         */
        private static class HomeLandscapeSelection {
            public String landscapeId;
            public boolean fromGeoLocation;
            public HomeLandscapeSelection(String landscapeId, boolean fromGeoLocation) {
                this.landscapeId = landscapeId;
                this.fromGeoLocation = fromGeoLocation;
            }
        }
        private HomeLandscapeSelection homeLandscape;
        private Task2 manifestTask;
        /**
         * Set true only at the end of a full loadSettings, and onPause saves only then, so switch
         * states never filled from the options are not written back.
         */
        private boolean landscapeChanged;
        /**
         * Runs when the manifest load ends. It keeps the task in a local before clearing the
         * field, so the field is free for a new load while the success check still works. It then
         * reruns loadSettings only on success.
         */
        private EventListener manifestListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                Task2 task = manifestTask;
                manifestTask.onFinishSignal.remove(manifestListener);
                manifestTask = null;
                if (!task.isSuccess()) {
                    return;
                }
                loadSettings();
            }
        };
        /**
         * Read from the launch intent's inApp extra; setupPreferences uses it to decide which
         * entries are removed.
         */
        private boolean inApp = false;

        private void saveSettings() {
            // Every preference is cast without a null check except full_screen, which
            // setupPreferences removes when the screen has no full-screen mode.
            WallpaperOptions.setDynamicMode(((SwitchPreferenceCompat)findPreference("enable_animations")).isChecked());

            TwoStatePreference parallaxPreference = (SwitchPreferenceCompat)findPreference("parallax_effect");
            WallpaperOptions.parallax.setEnabled(parallaxPreference.isChecked());

            WallpaperOptions.setDarkGlass(((SwitchPreferenceCompat)findPreference("darkGlass")).isChecked());

            WallpaperOptions.setDarkStatusBarBackground(((SwitchPreferenceCompat)findPreference("darkStatusBarBackground")).isChecked());

            WallpaperOptions.setCentered(((SwitchPreferenceCompat)findPreference("centered")).isChecked());

            WallpaperOptions.setLocked(((SwitchPreferenceCompat)findPreference("fix_position")).isChecked());

            TwoStatePreference fullScreenPreference = (SwitchPreferenceCompat)findPreference("full_screen");
            if (fullScreenPreference != null) {
                // Inverted: a checked full_screen switch disables shift, and loadSettings reverses
                // this.
                WallpaperOptions.shift.setEnabled(!fullScreenPreference.isChecked());
            }

            TwoStatePreference showWeatherPreference = (SwitchPreferenceCompat)findPreference("show_weather");
            WallpaperOptions.inspector.setVisible(showWeatherPreference.isChecked());

            SoundPreference soundPreference = (SoundPreference)findPreference("sound");
            // The slider's 0 to 100 progress becomes a 0 to 1 volume, e.g. 40 gives 0.4; the
            // preview stops as the screen is left.
            WallpaperOptions.sound.setVolume(soundPreference.getProgress() / 100f);
            soundPreference.stopPreview();

            // Persists all the option changes written above in one call.
            YoModel.options.apply();
        }


        private void loadSettings() {
            ((SwitchPreferenceCompat)findPreference("enable_animations")).setChecked(WallpaperOptions.isDynamicMode());
            Preference landscapePreference = findPreference("landscape");
            // With no home location entry the method ends here, leaving the switches unfilled and
            // landscapeChanged unchanged.
            LocationInfo locationInfo = LocationInfoCollection.getOrNull(AppHost.getInstance().getModel().getLocationManager().resolveId("#home"));
            if (locationInfo == null) return;

            String resolvedLocationId = YoModel.INSTANCE.getLandscapeManager().resolveLandscapeIdForLocationId("#home");
            LandscapeInfo info = LandscapeInfoCollection.get(resolvedLocationId);
            homeLandscape = new HomeLandscapeSelection(resolvedLocationId, false);
            // Stays empty unless the landscape has a manifest with a name, which is passed through
            // Strings.g.
            String title = "";
            if (info != null && info.hasManifest) {
                String name = info.getManifest().getName();
                if (name != null) {
                    title = Strings.g(name);
                }
            }
            else if (resolvedLocationId != null && (resolvedLocationId.startsWith("http") || resolvedLocationId.startsWith("https"))) {
                // An http or https id with no manifest yet starts a manifest load. If one is
                // already running, this call ends here, and manifestListener reruns loadSettings
                // after a successful load.
                if (manifestTask != null) return;
                manifestTask = new LandscapeManifestLoadTask(resolvedLocationId);
                manifestTask.onFinishSignal.add(manifestListener);
                manifestTask.start();
            }
            landscapePreference.setSummary(title);

            Preference parallaxPreference = findPreference("parallax_effect");
            ((SwitchPreferenceCompat)parallaxPreference).setChecked(WallpaperOptions.parallax.isEnabled());

            ((SwitchPreferenceCompat)findPreference("darkGlass")).setChecked(WallpaperOptions.isDarkGlass());
            ((SwitchPreferenceCompat)findPreference("darkStatusBarBackground")).setChecked(WallpaperOptions.isDarkStatusBarBackground());
            ((SwitchPreferenceCompat)findPreference("centered")).setChecked(WallpaperOptions.isCentered());
            ((SwitchPreferenceCompat)findPreference("fix_position")).setChecked(WallpaperOptions.isLocked());

            TwoStatePreference fullScreenPreference = (SwitchPreferenceCompat)findPreference("full_screen");
            if (fullScreenPreference != null) {
                fullScreenPreference.setChecked(!WallpaperOptions.shift.isEnabled());
            }

            ((SoundPreference)findPreference("sound")).setProgress((int)(WallpaperOptions.sound.getVolume() * 100));

            ((SwitchPreferenceCompat)findPreference("show_weather")).setChecked(WallpaperOptions.inspector.isVisible());
            landscapeChanged = true;
        }


        // in app or in wallpaper
        private void setupPreferences() {
            // Entries are removed from root by context: set_as_wallpaper shows only in app, vote
            // is hidden in app or when store linking is avoided, about is hidden in app, and
            // full_screen is hidden when the full-screen mode is -1.
            PreferenceScreen screen = (PreferenceScreen)findPreference("root");
            Preference p = findPreference("set_as_wallpaper");
            p.setTitle(Strings.g("Set As Wallpaper"));
            if (!inApp) {
                screen.removePreference(p);
            }

            p = findPreference("vote");
            p.setTitle(Strings.g("Vote!"));
            p.setSummary(Strings.g("Vote for YoWindow, thank you") + " :)");
            // Here the fragment becomes the click listener for vote, about, landscape and
            // enable_animations; set_as_wallpaper gets it in onResume.
            p.setOnPreferenceClickListener(this);
            if (inApp || YoModel.avoidStoreLinking) {
                screen.removePreference(p);
            }


            p = findPreference("about");
            p.setTitle(Strings.g("About"));
            p.setOnPreferenceClickListener(this);
            if (inApp) {
                screen.removePreference(p);
            }

            p = findPreference("landscape");
            p.setTitle(Strings.g("Landscape"));
            p.setOnPreferenceClickListener(this);

            p = findPreference("enable_animations");
            p.setTitle(Strings.g("Enable animations"));
            p.setSummary(Strings.g("No animation - almost no battery power consumed."));
            p.setOnPreferenceClickListener(this);

            p = findPreference("parallax_effect");
            p.setTitle(Strings.g("Parallax effect"));
            p.setSummary(Strings.g("An illusion of 3D space when you tilt the device"));

            p = findPreference("darkGlass");
            p.setTitle(Strings.g("Dark glass"));
            p.setSummary(Strings.g("App icons are easy to see"));

            p = findPreference("darkStatusBarBackground");
            p.setTitle(Strings.g("Dark background under Status Bar"));

            p = findPreference("centered");
            p.setTitle(Strings.g("Centered"));

            p = findPreference("fix_position");
            p.setTitle(Strings.g("Fix position"));

            p = findPreference("full_screen");
            p.setTitle(Strings.g("Full Screen"));
            if (ScreenInfo.getInstance().getFullScreenMode() == -1) {
                screen.removePreference(p);
            }


            p = findPreference("sound_category");
            // sound_category may be absent, so it alone is null-checked.
            if (p != null) p.setTitle(Strings.g("Sound"));

            p = findPreference("show_weather");
            p.setTitle(Strings.g("Show weather"));
        }



        private void openLandscapeOrganizer() {
            LocationManager manager = AppHost.getInstance().getModel().getLocationManager();
            // Request code 1 is matched in the activity's onActivityResult; the picker is started
            // from the activity, not the fragment, so the result arrives there.
            Intent intent = Intents.createPickLandscapeIntent(manager.resolveId("#home"));
            // Restricts the intent to this app's package so it resolves only within the app.
            intent.setPackage(getActivity().getPackageName());
            intent.putExtra("openEnabled", true);
            getActivity().startActivityForResult(intent, 1);
        }

        @Override
        protected void onPreferencesReady(Bundle savedInstanceState) {
            addPreferencesFromResource(yo.app.R.xml.wallpaper_settings);

            Activity activity = getActivity();
            Intent intent = activity.getIntent();
            // Read before initPreferences is queued, so inApp is already set when setupPreferences
            // runs.
            inApp = intent.getBooleanExtra("inApp", false);

            // setupPreferences waits until the task runner is ready.
            AppHost.getInstance().taskRunner.runWhenReady(() -> initPreferences());
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys compare case-insensitively; the method returns true only for set_as_wallpaper,
            // which ends the activity with result code 7.
            String key = preference.getKey();
            if ("vote".equalsIgnoreCase(key)) {
                String url = StoreUtil.getProductRatePageUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // If no app handles the rate page URL, a fixed web URL is tried; if that also
                // fails, the first exception is logged.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID&referrer=utm_source%3Dskyview_free"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        Logger.error(e1);
                    }
                }
            } else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("landscape".equalsIgnoreCase(key)) {
                openLandscapeOrganizer();
            }

            if ("set_as_wallpaper".equalsIgnoreCase(key)) {
                getActivity().setResult(7);
                getActivity().finish();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyView() {
            if (manifestTask != null) {
                // Cancels a manifest load that is still running when the view is destroyed.
                manifestTask.cancel();
            }
            super.onDestroyView();
        }

        @Override
        public void onPause() {
            if (landscapeChanged) {
                saveSettings();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            Preference p = findPreference("set_as_wallpaper");
            // Null once setupPreferences has removed it outside the app.
            if (p != null) p.setOnPreferenceClickListener(this);
        }

        @Override
        public void onStart() {
            Logger.log("WallpaperSettingsActivity.onStart()");
            super.onStart();
            // Each start rereads the options into the preferences once the task runner is ready.
            AppHost.getInstance().taskRunner.runWhenReady(() -> refreshSettings());
        }

        private void initPreferences() {
            setupPreferences();
        }

        private void refreshSettings() {
            reloadSettings();
        }

        private void reloadSettings() {
            loadSettings();
        }
    }
}
