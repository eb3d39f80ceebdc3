/*
 * Main settings screen: the top-level rows either open a sub-settings activity or finish with a
 * result code that the caller acts on. The fragment inflates its layout and sets titles once in
 * onPreferencesReady. Each onResume attaches click listeners, recomputes which rows are visible
 * from remote config, store and license, and loads parallax, full-screen and volume values.
 * onPause writes those three values back. Results from the wallpaper, advanced and weather screens
 * are matched by request code, and selected result codes are passed up by finishing this activity.
 */
package yo.host.ui.options;

import app.core.AppHost;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.Objects;

import app.activity.HostActivity;

import billing.SubscriptionHelper;

import app.core2.Config;

import app.settings.ThemedPreferenceFragment;

import app.store.StoreLauncher;

import units.UnitsSummary;

import log.Logger;

import i18n.Strings;

import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.mp.model.IBillingModel;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends HostActivity {
	private static final boolean DEBUG_MODE = Config.logEnabled;

	@Override
	protected void onHostCreate(Bundle savedInstanceState) {
		String settings = Strings.get("Options");
		// If the lookup returns the key text "Options" unchanged, the title becomes "Settings"
		// instead.
		if (settings.equals("Options")) {
			settings = "Settings";
		}
		this.setTitle(settings);
		// While this screen is shown, the hardware volume keys adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}



	public SettingsActivity() {
		super(AppHost.getInstance().taskRunner, android.R.id.content);
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new SettingsFragment();
	}

	public static class SettingsFragment extends ThemedPreferenceFragment {

		private Preference debugPreference;

		/**
		 * The slider runs 0 to 100 and is scaled to a 0 to 1 volume, so 75 becomes 0.75. Any
		 * playing preview is stopped before the options are committed.
		 */
		private void saveGeneralOptions() {
			SwitchPreferenceCompat parallaxPreference = findPreference("parallax_effect");
			GeneralOptions.INSTANCE.getParallax().setEnabled(parallaxPreference.isChecked());
			SwitchPreferenceCompat immersivePreference = findPreference("full_screen");
			if (immersivePreference != null) {
				GeneralOptions.INSTANCE.setImmersiveMode(immersivePreference.isChecked());
			}
			SoundPreference soundPreference = findPreference("sound");
			float value = soundPreference.getProgress() / 100f;
			SoundOptions.INSTANCE.setVolume(value);
			soundPreference.stopPreview();

			YoModel.options.apply();
		}
		
		private void loadGeneralOptions() {
			SwitchPreferenceCompat parallaxPreference = findPreference("parallax_effect");
			parallaxPreference.setChecked(GeneralOptions.INSTANCE.getParallax().isEnabled());
			SwitchPreferenceCompat immersivePreference = findPreference("full_screen");
			if (immersivePreference != null) {
				immersivePreference.setChecked(GeneralOptions.INSTANCE.isImmersiveMode());
			}
			SoundPreference soundPreference = findPreference("sound");
			float volume = SoundOptions.INSTANCE.getVolume();
			// Inverse of the save scaling; the cast truncates, so a volume of 0.333 becomes 33.
			soundPreference.setProgress((int)(volume * 100));
		}

		/**
		 * The update row is shown only when remote config reports a new release and the store is
		 * not HUAWEI. This method only ever hides that row, so once hidden it stays hidden.
		 */
		private void updatePreferenceVisibility() {
			Preference newVersionPreference = findPreference("download_new_version");
			Objects.requireNonNull(newVersionPreference);
			Logger.info("SettingsActivity.updatePreferenceVisibility(), remoteConfig.isNewReleaseAvailable()=" + YoModel.remoteConfig.isNewReleaseAvailable() + ", release_version_code=" + YoModel.remoteConfig.getReleaseVersionCode());
			if (!YoModel.remoteConfig.isNewReleaseAvailable() || (YoModel.store == Store.HUAWEI)) {
				newVersionPreference.setVisible(false);
			}

			Preference getFullVersionPreference = findPreference("get_full_version");
			Objects.requireNonNull(getFullVersionPreference);
			YoModel model = YoModel.INSTANCE;
			boolean isLimited = model.getLicenseManager().isFree();
			// The full-version row shows for free licenses, but is hidden whenever the license is
			// subscription powered.
			getFullVersionPreference.setVisible(isLimited);
			SubscriptionHelper.isElementarySubscriptionOffered();
			boolean subscriptionPowered = model.getLicenseManager().isSubscriptionPowered();
			boolean debug = Config.debugMode;
			if (subscriptionPowered) {
				getFullVersionPreference.setVisible(false);
			}

			Preference subscriptionsPreference = findPreference("subscriptions");
			Objects.requireNonNull(subscriptionsPreference);
			IBillingModel billingModel = model.getLicenseManager().billingModel;
			// The subscriptions row gets a click handler only when a billing model exists and
			// reports the app is not unlocked. Its visibility follows subscriptionPowered only.
			if (billingModel != null && !billingModel.isUnlockedForPeople()) {
				subscriptionsPreference.setOnPreferenceClickListener(this);
			}
			subscriptionsPreference.setVisible(subscriptionPowered);

			Preference subscriptionSettings = findPreference("subscription_settings");
			Objects.requireNonNull(subscriptionSettings);
			boolean unlimitedSubscribed = billingModel != null && billingModel.isUnlimitedSubscribed();
			if (unlimitedSubscribed) {
				subscriptionSettings.setOnPreferenceClickListener(this);
			}
			// The subscription settings row is always hidden here, even when a click handler was
			// attached above.
			subscriptionSettings.setVisible(false);
		}

		@Override
		protected void onPreferencesReady(Bundle savedInstanceState) {
			// Inflate first, because every lookup below and in updatePreferenceVisibility needs
			// the inflated rows.
			addPreferencesFromResource(yo.app.R.xml.settings);

			updatePreferenceVisibility();
			PreferenceScreen rootScreen = findPreference("root");
			
			Preference p = findPreference("download_new_version");
			p.setTitle(Strings.get("Download new version!"));
			p.setSummary(Strings.get("You need to update YoWindow"));
			
			p = findPreference("get_full_version");
			p.setTitle(Strings.get("Get Full Version"));
			// The summary joins two translated phrases, then passes the result through Strings.get
			// once more.
			p.setSummary(Strings.get(Strings.get("No ads") + ". " + Strings.get("Remove limitations") + "."));
			
			p = findPreference("units");
			p.setTitle(Strings.get("Units"));
			p.setIconSpaceReserved(false);
			
			p = findPreference("notification");
			p.setTitle(Strings.get("Notifications"));
			p.setSummary(Strings.get("Temperature in Status Bar"));
			p.setIconSpaceReserved(false);
			
			p = findPreference("alarm_clock");
			p.setTitle(Strings.get("Alarm Clock"));
			p.setSummary(Strings.get("Wake up with YoWindow"));
			p.setIconSpaceReserved(false);
			
			p = findPreference("sound");
			p.setIconSpaceReserved(false);
			p = findPreference("sound_category");
			Objects.requireNonNull(p);
			p.setTitle(Strings.get("Sound"));
			
			p = findPreference("view");
			p.setTitle(Strings.get("View"));
			
			p = findPreference("parallax_effect");
			p.setTitle(Strings.get("Parallax effect"));
			p.setSummary(Strings.get("An illusion of 3D space when you tilt the device"));
			p.setIconSpaceReserved(false);
			
			p = findPreference("full_screen");
			// "full_screen" may be absent from the layout, so it is null-checked here and in the
			// load and save code.
			if (p != null) {
				p.setTitle(Strings.get("Full Screen"));
				p.setIconSpaceReserved(false);
			}

			p = findPreference("wallpaper");
			p.setTitle("Android " + Strings.get("Wallpaper"));
			p.setIconSpaceReserved(false);

			p = findPreference("more");
			p.setTitle(Strings.get("More"));

			p = findPreference("advanced");
			p.setTitle(Strings.get("Advanced"));
			p.setIconSpaceReserved(false);
			
			p = findPreference("about");
			p.setTitle(Strings.get("About"));
			p.setIconSpaceReserved(false);
			
			p = findPreference("rate");
			p.setTitle(Strings.get("Rate YoWindow"));
			p.setIconSpaceReserved(false);

			p = findPreference("widgets");
			p.setTitle(Strings.get("Widgets"));
			p.setIconSpaceReserved(false);

			p = findPreference("weather");
			p.setTitle(Strings.get("Weather"));
			p.setIconSpaceReserved(false);

			p = findPreference("subscription_settings");
			p.setTitle(Strings.get("Subscription"));
			p.setIconSpaceReserved(false);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			return true;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent;
			String key = preference.getKey();
			// Rows that finish the activity report what the caller should do: 9 for download, 1
			// for full version, 10 for rate.
			if ("download_new_version".equalsIgnoreCase(key)) {
				getActivity().setResult(9);
				getActivity().finish();
			}
			else if ("get_full_version".equalsIgnoreCase(key)) {
				getActivity().setResult(1);
				getActivity().finish();
			}
			else if ("subscriptions".equalsIgnoreCase(key)) {
				intent = StoreLauncher.getStoreIntent(getActivity(), 0);
				startActivity(intent);
			}
			else if ("subscription_settings".equalsIgnoreCase(key)) {
				intent = (SubscriptionHelper.createSettingsIntent(getActivity()));
				startActivity(intent);
			}
			else if ("units".equalsIgnoreCase(key)) {
				intent = new Intent(getActivity(), UnitsSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ("notification".equalsIgnoreCase(key)) {
				intent = new Intent(getActivity(), NotificationSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ("alarm_clock".equalsIgnoreCase(key)) {
				AlarmListActivity.start(getActivity());
			}
			else if ("wallpaper".equalsIgnoreCase(key)) {
				intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request codes 3 (wallpaper), 1 (advanced) and 4 (weather) are matched in
				// onActivityResult.
				startActivityForResult(intent, 3);
			}
			else if ("widgets".equalsIgnoreCase(key)) {
				intent = new Intent(getActivity(), WidgetSettingsActivity.class);
				startActivity(intent);
			}
			else if ("debug".equalsIgnoreCase(key)) {
				intent = new Intent(getActivity(), DebugSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ("about".equalsIgnoreCase(key)) {
				intent = new Intent(getActivity(), AboutActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ("rate".equalsIgnoreCase(key)) {
				getActivity().setResult(10);
				getActivity().finish();
			}
			else if ("advanced".equalsIgnoreCase(key)) {
				intent = new Intent(getActivity(), AdvancedActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1);
			}
			else if ("weather".equalsIgnoreCase(key)) {
				Intent i = new Intent(getActivity(), WeatherSettingsActivity.class);
				i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(i, 4);
			}
			else {
				// Unknown keys, such as the category headers, return false so the library's
				// default click handling proceeds.
				return false;
			}
			return true;
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Results are ignored until the host activity reports it is async-ready.
			if (!((HostActivity)getActivity()).isAsyncReady()) return;
			switch (requestCode) {
			case 3:
				// A wallpaper result of 7 is passed straight up and this screen closes.
				if (resultCode == 7)
				{
					getActivity().setResult(resultCode);
					getActivity().finish();
				}
				break;
			case 1:
				// From the advanced screen, results 5 and 8 are passed up unchanged.
				if (resultCode == 5 || resultCode == 8) {
					getActivity().setResult(resultCode);
					getActivity().finish();
				}
				break;
			case 4: {
				if (resultCode == 1) {
					// A weather result of 1 is passed up as 11, a different code.
					getActivity().setResult(11);
					getActivity().finish();
				}
				break;
			}
			}
		}
	

		@Override
		public void onPause() {
			super.onPause();
			// Volume, parallax and full-screen values are saved each time the screen is left.
			saveGeneralOptions();
		}
	
		@Override
		public void onResume() {
			// Listeners and visibility are set on every resume, so license or billing changes made
			// in another screen show when the user returns.
			super.onResume();
			PreferenceScreen rootScreen = findPreference("root");
			
			Preference p = findPreference("download_new_version");
			p.setOnPreferenceClickListener(this);
			
			p = findPreference("get_full_version");
			p.setOnPreferenceClickListener(this);
			IBillingModel billingModel = YoModel.INSTANCE.getLicenseManager().billingModel;
			if (billingModel != null && !billingModel.isUnlockedForPeople()) {
				findPreference("subscriptions").setOnPreferenceClickListener(this);
			}
			if (billingModel != null && billingModel.isUnlimitedSubscribed()) {
				findPreference("subscription_settings").setOnPreferenceClickListener(this);
			}
			
			updatePreferenceVisibility();
			
			p = findPreference("units");
			p.setOnPreferenceClickListener(this);
			p.setSummary(UnitsSummary.getSummary());
			
			p = findPreference("notification");
			p.setOnPreferenceClickListener(this);
			
			p = findPreference("alarm_clock");
			if (p != null) {
				p.setOnPreferenceClickListener(this);
			}
			
			p = findPreference("full_screen");
			
			p = findPreference("wallpaper");
			if (p != null) {
				// On the Amazon store, the wallpaper row is hidden and never gets a click handler;
				// the widgets row below follows the same rule.
				if (YoModel.store == Store.AMAZON) {
					p.setVisible(false);
				}
				else {
					p.setOnPreferenceClickListener(this);
				}
			}

			p = findPreference("advanced");
			p.setOnPreferenceClickListener(this);
			
			// The debug row is looked up once from the root screen and cached in the field. It is
			// visible only in debug mode.
			if (debugPreference == null)
			{
				debugPreference = rootScreen.findPreference("debug");
				debugPreference.setIconSpaceReserved(false);
			}

			debugPreference.setOnPreferenceClickListener(this);
			debugPreference.setVisible(DebugOptions.INSTANCE.isDebugMode());

			for (String key: new String[] {"more", "view", "android" }) {
				// These keys must be PreferenceCategory entries in the layout, or the assignment
				// fails.
				PreferenceCategory pc = findPreference(key);
				pc.setOnPreferenceClickListener(this);
				pc.setIconSpaceReserved(false);
			}

			p = findPreference("about");
			p.setOnPreferenceClickListener(this);

			p = findPreference("rate");
			p.setOnPreferenceClickListener(this);

			p = findPreference("widgets");
			if (p != null) {
				if (YoModel.store == Store.AMAZON) {
					p.setVisible(false);
				}
				else {
					p.setOnPreferenceClickListener(this);
				}
			}

			p = findPreference("weather");
			p.setOnPreferenceClickListener(this);

			// Runs last so the controls reflect any values changed while a sub-screen was open.
			loadGeneralOptions();
		}
	}

}
