package yo.host.ui.options;

import app.core.AppHost;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import java.util.Objects;

import app.activity.HostActivity;

import app.settings.ThemedPreferenceFragment;

import comments.CommentsConfig;

import commenters.BlockedCommentersViewModel;

import i18n.Strings;

import yo.app.R;
import yo.host.ui.options.comments.BlockedCommentersActivity;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;

public class AdvancedActivity extends HostActivity {

    public AdvancedActivity() {
        super(AppHost.getInstance().taskRunner, android.R.id.content);
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        setTitle(Strings.get("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends ThemedPreferenceFragment {

        /**
         * Copies each switch's state back into the options, then applies them once at the end so
         * all changes take effect together.
         */
        private void saveOptions() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat) d("fun");
            GeneralOptions settings = GeneralOptions.INSTANCE;
            settings.getHaveFun().setEnabled(fun.J0());

            SwitchPreferenceCompat exitConfirmation = (SwitchPreferenceCompat) d("exit_confirmation");
            settings.setToShowExitConfirmation(exitConfirmation.J0());

            SwitchPreferenceCompat noAdsOnLaunch = (SwitchPreferenceCompat) d("no_ads_on_launch");
            settings.setToSkipPostSplashInterstitial(noAdsOnLaunch.J0());

            SwitchPreferenceCompat animatePhotoLandscapes = (SwitchPreferenceCompat) d("animate_photo_landscapes");
            settings.setToAnimatePhotoLandscapes(animatePhotoLandscapes.J0());

            SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) d("tomorrow_visible");
            DebugOptions.INSTANCE.setTomorrowVisible(tomorrowVisible.J0());

            YoModel.options.apply();
        }

        private void updatePreferences() {
            TwoStatePreference fun = (SwitchPreferenceCompat) d("fun");
            // requireNonNull fails fast if a key is missing from advanced_settings.
            Objects.requireNonNull(fun).K0(GeneralOptions.INSTANCE.getHaveFun().isEnabled());

            TwoStatePreference exitConfirmation = (SwitchPreferenceCompat) d("exit_confirmation");
            Objects.requireNonNull(exitConfirmation).K0(GeneralOptions.INSTANCE.getToShowExitConfirmation());

            TwoStatePreference noAdsOnLaunch = (SwitchPreferenceCompat) d("no_ads_on_launch");
            Objects.requireNonNull(noAdsOnLaunch).K0(GeneralOptions.INSTANCE.getToSkipPostSplashInterstitial());

            Preference advertising = d("advertising");
            // The fragment is the click listener; i() dispatches on the preference key.
            Objects.requireNonNull(advertising).x0(this);

            TwoStatePreference tomorrowVisible = (SwitchPreferenceCompat) d("tomorrow_visible");
            Objects.requireNonNull(tomorrowVisible).K0(DebugOptions.INSTANCE.isTomorrowVisible());

            TwoStatePreference animatePhotoLandscapes = (SwitchPreferenceCompat) d("animate_photo_landscapes");
            Objects.requireNonNull(animatePhotoLandscapes).K0(GeneralOptions.INSTANCE.getToAnimatePhotoLandscapes());

            updatePreferenceStates();

            Preference sendReport = d("send_report");
            // Unlike the other keys, send_report is tolerated as absent here.
            if (sendReport != null) sendReport.x0(this);

            Preference blockedAccounts = d("blocked_accounts");
            Objects.requireNonNull(blockedAccounts).x0(this);

            Preference bannedAccounts = d("banned_accounts");
            Objects.requireNonNull(bannedAccounts).x0(this);
        }

        /**
         * Decides visibility: exit confirmation and ads-related items are shown only on the free
         * license, some further gated by remote config flags.
         */
        private void updatePreferenceStates() {
            LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
            Objects.requireNonNull(d("exit_confirmation")).D0(
                    licenseManager.isFree());

            Objects.requireNonNull(d("no_ads_on_launch")).D0(
                    licenseManager.isFree()
                            && YoModel.remoteConfig.toShowPostSplashInterstitial()
            );

            d("advertising").D0(
                    licenseManager.isFree()
                            && YoModel.remoteConfig.getBoolean("support_gdpr")
            );

            Objects.requireNonNull(d("tomorrow_visible")).D0(true);

            Objects.requireNonNull(d("animate_photo_landscapes")).D0(
                    YoModel.remoteConfig.getBoolean("photo_landscape_magic_parallax")
            );

            Objects.requireNonNull(d("blocked_accounts")).D0(true);

            Objects.requireNonNull(d("banned_accounts")).D0(CommentsConfig.bannedAccountsEnabled);
        }

        @Override
        protected void onPreferencesReady(final Bundle savedInstanceState) {
            // Preferences must be inflated before any d() lookup below, or they return null.
            m(R.xml.advanced_settings);

            updatePreferenceStates();
            PreferenceScreen rootPreference = (PreferenceScreen) d("root");
            Preference funPreference = d("fun");
            funPreference.C0(Strings.get("I want to have fun"));
            funPreference.z0(Strings.get("Enable surprises"));
            d("exit_confirmation").C0(Strings.get("Exit confirmation"));
            d("no_ads_on_launch").C0(Strings.get("Disable ads on app launch"));
            d("animate_photo_landscapes").C0(Strings.get("Animate photo-landscapes"));
            d("advertising").C0(Strings.get("Advertising"));

            Preference blockedAccounts = d("blocked_accounts");
            blockedAccounts.C0(Strings.get("Blocked accounts"));

            Preference bannedAccounts = d("banned_accounts");
            bannedAccounts.C0(Strings.get("Banned accounts"));

            Preference reportPreference = d("send_report");
            reportPreference.C0(Strings.get("Send report"));
        }

        @Override
        public boolean h(Preference preference, Object newValue) {
            return true;
        }

        @Override
        public boolean i(Preference preference) {
            // Result codes 5 and 8 tell the caller which action to start after this screen closes.
            String key = preference.o();
            if ("send_report".equalsIgnoreCase(key)) {
                getActivity().setResult(5);
                getActivity().finish();
                return true;
            }
            else if ("advertising".equalsIgnoreCase(key)) {
                getActivity().setResult(8);
                getActivity().finish();
                return true;
            }
            else if ("blocked_accounts".equalsIgnoreCase(key)) {
                // Without an extra the list opens in its default mode; banned accounts reuse the
                // same screen with MODE_BANNED.
                startActivity(new Intent(requireActivity(), BlockedCommentersActivity.class));
                return true;
            }
            else if ("banned_accounts".equalsIgnoreCase(key)) {
                Intent intent = new Intent(requireActivity(), BlockedCommentersActivity.class);
                intent.putExtra(BlockedCommentersViewModel.EXTRA_MODE, BlockedCommentersViewModel.MODE_BANNED);
                startActivity(intent);
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Saving on pause writes changes even when the user leaves without a back press.
         */
        @Override
        public void onPause() {
            saveOptions();
            super.onPause();
        }

        /**
         * Refreshing on start picks up option changes made elsewhere while the screen was stopped.
         */
        @Override
        public void onStart() {
            super.onStart();
            updatePreferences();
        }
    }
}
