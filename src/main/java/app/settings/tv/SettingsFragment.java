/*
 * Root TV settings page with rows for Daydream, Units, Weather, Sound and About. Each row gets a
 * fixed numeric id that onGuidedActionClicked switches on. Most ids push another guided-step
 * fragment onto the parent fragment manager, while the Daydream id tries to open the system
 * daydream screen. Row descriptions summarize the current units, providers and volume, and onStart
 * recomputes them, so values changed on a sub-page show when the user comes back. The Daydream row
 * is built only when the store and manufacturer test in onCreateGuidedActions allows it, so
 * daydreamAction may stay null.
 */
package app.settings.tv;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.core2.Config;
import app.core2.LoggerKt;
import units.UnitsSummary;
import app.util3.Utils;
import app.util4.DeviceUtils;

import log.Logger;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.SoundOptions;
import yo.lib.mp.model.weather.WeatherManager;

@SuppressLint("NewApi")
public class SettingsFragment extends BaseGuidedStepFragment {
    private GuidedAction unitsAction;
    private GuidedAction weatherAction;
    private GuidedAction soundAction;
    private GuidedAction daydreamAction;
    private GuidedAction aboutAction;

    /**
     * Builds "current / forecast" from the resolved provider ids, each turned into a display name
     * by WeatherSettingsFragment.getProviderName.
     */
    private String resolveProviderSummary() {
        String current = WeatherManager.resolveProviderId("current");
        String forecast = WeatherManager.resolveProviderId("forecast");
        return WeatherSettingsFragment.getProviderName(current) + " / " + WeatherSettingsFragment.getProviderName(forecast);
    }

    private void showAboutPage() {
        GuidedStepSupportFragment fragment = new AboutFragment();
        // GuidedStepSupportFragment.add puts the new step on the back stack, so Back returns to
        // this page; the other show methods do the same.
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    private void launchDaydreamSettings() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Targets an explicit activity in the system TV settings package; on a device without
            // that activity, startActivity throws ActivityNotFoundException.
            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            getActivity().startActivity(intent);
            DeviceUtils.isIntentResolvable(getActivity(), intent);
        }
        catch (android.content.ActivityNotFoundException e) {
            Config.reportAssert("TV Daydream activity not found");
            Toast.makeText(getActivity(), Strings.localize("Error"), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Config.reportAssertWithLabel("TV Daydream activity crashed", e + ", trace...\n" + LoggerKt.formatThrowable(e));
            GuidedStepSupportFragment fragment = new DaydreamFragment();
            GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
        }
    }

    private void showSoundPage() {
        GuidedStepSupportFragment fragment = new SoundFragment();
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    private void showUnitsPage() {
        GuidedStepSupportFragment fragment = new UnitsFragment();
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    private void showWeatherPage() {
        GuidedStepSupportFragment fragment = new WeatherSettingsFragment();
        GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int actionId = (int)action.getId();
        // These ids are the ones given to the builders below, not row positions; an id with no
        // case does nothing before the super call.
        switch (actionId) {
            case 1:
                launchDaydreamSettings();
                break;
            case 2:
                showUnitsPage();
                break;
            case 3:
                showSoundPage();
                break;
            case 4:
                onLocationsSelected();
                break;
            case 5:
                showWeatherPage();
                break;
            case 6:
                showAboutPage();
                break;
        }
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // The Daydream row is skipped when the store is Store.AMAZON, or when debug mode is on and
        // Build.MANUFACTURER matches that same name; otherwise it is added as the first row.
        if (YoModel.store != Store.AMAZON && (!Config.debugMode || !Utils.equalsNullSafe(Build.MANUFACTURER, "Amazon"))) {
            daydreamAction = new GuidedAction.Builder(getActivity()).id(1).title(Strings.localize("Daydream")).description(Strings.localize("Set As Daydream")).build();
            actions.add(this.daydreamAction);
        }

        String value = getUnitsText();
        unitsAction = new GuidedAction.Builder(getActivity()).id(2).title(Strings.localize("Units")).description(value).build();
        actions.add(this.unitsAction);

        String itemText = resolveProviderSummary();
        weatherAction = new GuidedAction.Builder(getActivity()).id(5).title(Strings.localize("Weather")).description(itemText).build();
        actions.add(this.weatherAction);

        value = getSoundVolumeText();
        soundAction = new GuidedAction.Builder(getActivity()).id(3).title(Strings.localize("Sound")).description(value).build();
        actions.add(this.soundAction);

        aboutAction = new GuidedAction.Builder(getActivity()).id(6).title(Strings.localize("About")).build();
        actions.add(this.aboutAction);
    }


    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = Strings.localize("Options");
        // When localization returns the key unchanged, "Settings" is shown instead of "Options".
        if (title.equals("Options")) title = "Settings";
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null, getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
        return guidance;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a ready host the descriptions keep their old text.
        if (!isHostReady()) return;
        // unitsAction is always built in onCreateGuidedActions, so it needs no null check here.
        this.unitsAction.setDescription(getUnitsText());
        if (weatherAction != null) {
            weatherAction.setDescription(resolveProviderSummary());
        }
        if (soundAction != null) {
            String value = getSoundVolumeText();
            soundAction.setDescription(value);
        }
    }

    private String getSoundVolumeText() {
        // Volume is a fraction scaled to a truncated percentage: 0.7 gives "70%", and 0.999 gives
        // "99%".
        return (int)(SoundOptions.INSTANCE.getVolume() * 100) + "%";
    }

    private String getUnitsText() {
        return UnitsSummary.getSummary();
    }


    private void onLocationsSelected() {
        Logger.info("onLocations()");
    }

    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
