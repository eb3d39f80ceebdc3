/*
 * Hosts a preference screen of general switches plus entries that lead elsewhere. The fragment
 * inflates its XML and sets titles in onPreferencesReady. On every start it copies model values
 * into the switches, recomputes visibility and registers click handling. On every pause it writes
 * the switch states back into GeneralOptions and DebugOptions and applies them. Clicking "send
 * report" or "advertising" finishes the activity with result 5 or 8 for the launching activity.
 * The two account entries open BlockedCommentersActivity, with the banned entry adding a mode
 * extra.
 */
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
         * Writes every switch, including hidden ones. A hidden switch still holds the value loaded
         * in updatePreferences, so its option is saved back unchanged. Each lookup assumes the key
         * exists in the XML; a missing key throws at the isChecked call.
         */
        private void saveOptions() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat) findPreference("fun");
            GeneralOptions settings = GeneralOptions.INSTANCE;
            settings.getHaveFun().setEnabled(fun.isChecked());

            SwitchPreferenceCompat exitConfirmation = (SwitchPreferenceCompat) findPreference("exit_confirmation");
            settings.setToShowExitConfirmation(exitConfirmation.isChecked());

            SwitchPreferenceCompat noAdsOnLaunch = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
            settings.setToSkipPostSplashInterstitial(noAdsOnLaunch.isChecked());

            SwitchPreferenceCompat animatePhotoLandscapes = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            settings.setToAnimatePhotoLandscapes(animatePhotoLandscapes.isChecked());

            SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
            DebugOptions.INSTANCE.setTomorrowVisible(tomorrowVisible.isChecked());

            // A single apply after all five setters commits them together.
            YoModel.options.apply();
        }

        /**
         * Runs on every onStart, so the switches reflect any change made while another screen was
         * on top. requireNonNull makes a missing key fail here with a clear stack trace.
         * send_report is the only entry that is allowed to be absent.
         */
        private void updatePreferences() {
            TwoStatePreference fun = (SwitchPreferenceCompat) findPreference("fun");
            Objects.requireNonNull(fun).setChecked(GeneralOptions.INSTANCE.getHaveFun().isEnabled());

            TwoStatePreference exitConfirmation = (SwitchPreferenceCompat) findPreference("exit_confirmation");
            Objects.requireNonNull(exitConfirmation).setChecked(GeneralOptions.INSTANCE.getToShowExitConfirmation());

            TwoStatePreference noAdsOnLaunch = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
            Objects.requireNonNull(noAdsOnLaunch).setChecked(GeneralOptions.INSTANCE.getToSkipPostSplashInterstitial());

            Preference advertising = findPreference("advertising");
            // The fragment is the click listener; onPreferenceClick dispatches on the preference key.
            Objects.requireNonNull(advertising).setOnPreferenceClickListener(this);

            TwoStatePreference tomorrowVisible = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
            Objects.requireNonNull(tomorrowVisible).setChecked(DebugOptions.INSTANCE.isTomorrowVisible());

            TwoStatePreference animatePhotoLandscapes = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            Objects.requireNonNull(animatePhotoLandscapes).setChecked(GeneralOptions.INSTANCE.getToAnimatePhotoLandscapes());

            // Visibility is recomputed on each start, so a license or remote-config change made
            // since inflation shows up here.
            updatePreferenceStates();

            Preference sendReport = findPreference("send_report");
            if (sendReport != null) sendReport.setOnPreferenceClickListener(this);

            Preference blockedAccounts = findPreference("blocked_accounts");
            Objects.requireNonNull(blockedAccounts).setOnPreferenceClickListener(this);

            Preference bannedAccounts = findPreference("banned_accounts");
            Objects.requireNonNull(bannedAccounts).setOnPreferenceClickListener(this);
        }

        /**
         * Visibility depends on the license and remote config. For example, a non-free license
         * hides exit_confirmation, no_ads_on_launch and advertising together. A free license with
         * post-splash interstitials off still hides no_ads_on_launch. tomorrow_visible and
         * blocked_accounts are always shown, and banned_accounts follows CommentsConfig.
         */
        private void updatePreferenceStates() {
            LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
            Objects.requireNonNull((Preference) findPreference("exit_confirmation")).setVisible(
                    licenseManager.isFree());

            Objects.requireNonNull((Preference) findPreference("no_ads_on_launch")).setVisible(
                    licenseManager.isFree()
                            && YoModel.remoteConfig.toShowPostSplashInterstitial()
            );

            // Unlike the other lookups here, this one has no requireNonNull guard.
            findPreference("advertising").setVisible(
                    licenseManager.isFree()
                            && YoModel.remoteConfig.getBoolean("support_gdpr")
            );

            Objects.requireNonNull((Preference) findPreference("tomorrow_visible")).setVisible(true);

            Objects.requireNonNull((Preference) findPreference("animate_photo_landscapes")).setVisible(
                    YoModel.remoteConfig.getBoolean("photo_landscape_magic_parallax")
            );

            Objects.requireNonNull((Preference) findPreference("blocked_accounts")).setVisible(true);

            Objects.requireNonNull((Preference) findPreference("banned_accounts")).setVisible(CommentsConfig.bannedAccountsEnabled);
        }

        @Override
        protected void onPreferencesReady(final Bundle savedInstanceState) {
            // Preferences must be inflated before any findPreference() lookup below, or they return null.
            addPreferencesFromResource(R.xml.advanced_settings);

            // Visibility is applied right after inflation, so items hidden for this user never
            // appear before onStart.
            updatePreferenceStates();
            PreferenceScreen rootPreference = (PreferenceScreen) findPreference("root");
            Preference funPreference = findPreference("fun");
            funPreference.setTitle(Strings.get("I want to have fun"));
            funPreference.setSummary(Strings.get("Enable surprises"));
            findPreference("exit_confirmation").setTitle(Strings.get("Exit confirmation"));
            findPreference("no_ads_on_launch").setTitle(Strings.get("Disable ads on app launch"));
            findPreference("animate_photo_landscapes").setTitle(Strings.get("Animate photo-landscapes"));
            findPreference("advertising").setTitle(Strings.get("Advertising"));

            Preference blockedAccounts = findPreference("blocked_accounts");
            blockedAccounts.setTitle(Strings.get("Blocked accounts"));

            Preference bannedAccounts = findPreference("banned_accounts");
            bannedAccounts.setTitle(Strings.get("Banned accounts"));

            Preference reportPreference = findPreference("send_report");
            reportPreference.setTitle(Strings.get("Send report"));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Every change is accepted as-is. Values are read from the switches in onPause rather
            // than here.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys are compared case-insensitively. Returning false for an unknown key leaves the
            // click to default handling.
            String key = preference.getKey();
            if ("send_report".equalsIgnoreCase(key)) {
                // The launching activity receives result code 5 when this screen closes; the
                // advertising branch below uses 8 in the same way.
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
                startActivity(new Intent(requireActivity(), BlockedCommentersActivity.class));
                return true;
            }
            else if ("banned_accounts".equalsIgnoreCase(key)) {
                Intent intent = new Intent(requireActivity(), BlockedCommentersActivity.class);
                // The blocked-accounts branch opens the same activity without this extra. The
                // extra is the only difference between the two entries.
                intent.putExtra(BlockedCommentersViewModel.EXTRA_MODE, BlockedCommentersViewModel.MODE_BANNED);
                startActivity(intent);
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public void onPause() {
            // Saving happens before super.onPause on every pause, including when a click opens
            // BlockedCommentersActivity.
            saveOptions();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            updatePreferences();
        }
    }
}
