/*
 * Hosts a preference screen that mirrors the notification switches in NotificationOptions and
 * checks them against the system's notification state. The fragment inflates its layout and sets
 * titles in onPreferencesReady. Each onStart loads the stored values and attaches the fragment as
 * listener, then shows alert rows for notifications the system blocks. Every click or theme change
 * writes all switches back through saveSettings, and onPause saves once more. alertKeys links each
 * system channel id to the switch that depends on it and to that switch's "alert_" row.
 */
package yo.host.ui.options;

import app.core.AppHost;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.HashMap;
import java.util.Map;

import alarm.NotificationOptions;

import app.activity.HostActivity;

import app.settings.ThemedPreferenceFragment;

import kotlin.Unit;

import app.util4.DeviceUtils;

import i18n.Strings;

import yo.lib.mp.model.YoModel;

public class NotificationSettingsActivity extends HostActivity {
	public NotificationSettingsActivity() {
		// The superclass gets the host task runner and android.R.id.content, the window's root
		// content view id.
		super(AppHost.getInstance().taskRunner, android.R.id.content);
	}



	/**
	 * Nothing to set up here; all screen work happens in the fragment returned by createFragment.
	 */
	@Override
	protected void onHostCreate(Bundle savedInstanceState) {
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new NotificationSettingsFragment();
	}

	public static class NotificationSettingsFragment extends ThemedPreferenceFragment {
		
		// Notification channel id -> key of the preference that depends on this channel
		private final Map<String, String> alertKeys = new HashMap<>();

		// The theme choice is only shown before Android 10
		private boolean legacyAndroid = false;

		public NotificationSettingsFragment() {
			// Each value must match a switch key in the XML, and an "alert_" + value row must
			// exist too, because the alert code dereferences both lookups without a null check.
			// For example, channel "warnings" drives switch "umbrella" and row "alert_umbrella".
			alertKeys.put("landscapes", "enable_landscape_notification");
			alertKeys.put("temperature_notification", "temperature_leap");
			alertKeys.put("warnings", "umbrella");
			alertKeys.put("prima", "show");
			// API level 29 is Android 10; this flag controls the visibility of the "view" and
			// "theme" preferences.
			legacyAndroid = Build.VERSION.SDK_INT < 29;
		}

		/**
		 * Only "show" is dereferenced without a check; every other switch is null-checked because
		 * it can be missing, such as the status-bar temperature switch removed on API 26 and up.
		 */
		private void saveSettings() {
			SwitchPreferenceCompat showHidePreference = findPreference("show");
			NotificationOptions.setOngoingNotificationEnabled(showHidePreference.isChecked());
			AppHost.getInstance().getOngoingNotificationServiceController().update();

			SwitchPreferenceCompat showOnLockScreenPreference = findPreference("show_on_lock_screen");
			if (showOnLockScreenPreference != null) {
				NotificationOptions.setLockScreenEnabled(showOnLockScreenPreference.isChecked());
			}

			SwitchPreferenceCompat rainDailyPreference = findPreference("umbrella");
			if (rainDailyPreference != null) {
				NotificationOptions.rainOptions.setEnabled(rainDailyPreference.isChecked());
			}

			SwitchPreferenceCompat valreFenPreference = findPreference("temperature_leap");
			if (valreFenPreference != null) {
				NotificationOptions.valreFenOptions.setEnabled(valreFenPreference.isChecked());
			}

			SwitchPreferenceCompat showTemperaturePreference = findPreference("show_temperature_in_status_bar");
			if (showTemperaturePreference != null) {
				NotificationOptions.temperatureOptions.setEnabled(showTemperaturePreference.isChecked());
			}
			
			SwitchPreferenceCompat showForecastPreference = findPreference("show_forecast");
			if (showForecastPreference != null) {
				NotificationOptions.setForecastEnabled(showForecastPreference.isChecked());
			}
			
			SwitchPreferenceCompat enableLandscapeNotificationPreference = findPreference("enable_landscape_notification");
			if (enableLandscapeNotificationPreference != null) {
				NotificationOptions.setLandscapeNotificationsEnabled(enableLandscapeNotificationPreference.isChecked());
			}

			ListPreference themePreference = findPreference("theme");
			if (themePreference != null) {
				String value = themePreference.getValue();
				// A null value means no entry is selected, so the previous theme is kept.
				if (value != null) {
					NotificationOptions.theme = value;
				}
			}

			// Writing the fields alone is not enough; this call commits the collected options.
			YoModel.options.apply();
		}

		/**
		 * Shows an alert when notifications or a channel are disabled in the system
		 * and enables only the preferences whose notifications can be shown.
		 */
		private void updateAlertPreferences() {
			// The app-wide check comes first. When it is off, every dependent switch is disabled
			// and the per-channel checks are skipped through the early return.
			boolean enabled = DeviceUtils.areNotificationsEnabled2(getActivity());
			AlertPreference alertPreference = findPreference("notifications_disabled");
			alertPreference.setVisible(!enabled);
			if (!enabled) {
				// onButtonClick expects a function returning Unit, so a method that returns null
				// as Unit fits as a reference.
				alertPreference.onButtonClick = this::openAppNotificationSettings;
			}

			for (String key: alertKeys.values()) {
				Preference channelPreference = findPreference(key);
				channelPreference.setEnabled(enabled);
			}
			setOngoingSubPrefsEnabled(enabled);
			if (!enabled) {
				return;
			}
			
			// For each channel, its alert row shows only when the channel is blocked, and the
			// matching switch is enabled only when it is allowed. For example, if
			// "temperature_notification" is off, "alert_temperature_leap" appears and
			// "temperature_leap" is greyed out.
			for (String channelId: alertKeys.keySet()) {
				boolean channelEnabled = DeviceUtils.isChannelEnabled(getActivity(), channelId);
				String key = alertKeys.get(channelId);
				alertPreference = findPreference("alert_" + key);
				alertPreference.setVisible(!channelEnabled);
				if (!channelEnabled) {
					// The lambda captures this iteration's channelId, so each alert button opens
					// its own channel's settings.
					alertPreference.onButtonClick = () -> {
						this.openChannelSettings(channelId);
						return null;
					};
				}

				Preference channelPreference = findPreference(key);
				channelPreference.setEnabled(channelEnabled);
				// The "prima" channel drives the ongoing switch, so its sub-options follow that
				// channel's state as well.
				if (key.equals("show")) {
					setOngoingSubPrefsEnabled(channelEnabled);
				}
			}
		}

		private Unit openAppNotificationSettings() {
			DeviceUtils.openAppNotificationSettings(getActivity());
			return null;
		}

		private Unit openChannelSettings(String channelId) {
			DeviceUtils.openChannelNotificationSettings(getActivity(), channelId);
			return null;
		}

		/**
		 * Hides every alert row and sets its text. updateAlertPreferences, which runs after this
		 * in onStart, reveals the rows that are needed. Reversing that order would leave all
		 * alerts hidden.
		 */
		private void loadSettings() {
			AlertPreference alertPreference = findPreference("notifications_disabled");
			alertPreference.setVisible(false);
			alertPreference.setText(Strings.get("Notifications disabled"));

			for (String key: alertKeys.values()) {
				alertPreference = findPreference("alert_" + key);
				alertPreference.setVisible(false);
				alertPreference.setText(Strings.get("Notification disabled"));
			}

			SwitchPreferenceCompat showOngoingNotification = findPreference("show");
			showOngoingNotification.setChecked(NotificationOptions.isOngoingNotificationEnabled2());
			// Switches report through onPreferenceClick, which the library calls after the switch
			// has toggled, so isChecked there is the new state.
			showOngoingNotification.setOnPreferenceClickListener(this);

			SwitchPreferenceCompat showOnLockScreenPreference = findPreference("show_on_lock_screen");
			if (showOnLockScreenPreference != null) {
				showOnLockScreenPreference.setChecked(NotificationOptions.isLockScreenEnabled());
				showOnLockScreenPreference.setOnPreferenceClickListener(this);
			}

			SwitchPreferenceCompat showTemperaturePreference = findPreference("show_temperature_in_status_bar");
			if (showTemperaturePreference != null) {
				showTemperaturePreference.setChecked(NotificationOptions.temperatureOptions.isEnabled());
				showTemperaturePreference.setOnPreferenceClickListener(this);
			}
			SwitchPreferenceCompat showForecast = findPreference("show_forecast");
			if (showForecast != null) {
				showForecast.setChecked(NotificationOptions.isForecastEnabled2());
				showForecast.setOnPreferenceClickListener(this);
			}

			SwitchPreferenceCompat rainDailyPreference = findPreference("umbrella");
			if (rainDailyPreference != null) {
				rainDailyPreference.setChecked(NotificationOptions.rainOptions.isEnabled());
				rainDailyPreference.setOnPreferenceClickListener(this);
			}
			SwitchPreferenceCompat valreFenPreference = findPreference("temperature_leap");
			if (valreFenPreference != null) {
				valreFenPreference.setChecked(NotificationOptions.valreFenOptions.isEnabled());
				valreFenPreference.setOnPreferenceClickListener(this);
			}

			ListPreference themePreference = findPreference("theme");
			if (themePreference != null) {
				themePreference.setValue(NotificationOptions.theme);
				// The list uses a change listener rather than a click listener, because its value
				// is only known after the user picks from the dialog.
				themePreference.setOnPreferenceChangeListener(this);
				themePreference.setSummary(themePreference.getEntry());
			}

			SwitchPreferenceCompat enableLandscapeNotification = findPreference("enable_landscape_notification");
			if (enableLandscapeNotification != null) {
				enableLandscapeNotification.setChecked(NotificationOptions.isLandscapeNotificationsEnabled2());
				enableLandscapeNotification.setOnPreferenceClickListener(this);
			}
		}

		/**
		 * The labels pair by position with the list's entry values: Default, Day, Night.
		 */
		private CharSequence[] getThemeEntries() {
			return new CharSequence[] {Strings.get("Default"), Strings.get("Day"), Strings.get("Night")};
		}
		
		/**
		 * Each key is null-checked because the status-bar temperature switch may have been
		 * removed.
		 */
		private void setOngoingSubPrefsEnabled(boolean enabled) {
			String[] keys = new String[] {"show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar"};
			for (String key: keys) {
				Preference preference = findPreference(key);
				if (preference != null) {
					preference.setEnabled(enabled);
				}
			}
		}

		private void setupThemePreference() {
			ListPreference themePreference = findPreference("theme");
			themePreference.setTitle(Strings.get("Theme"));
			themePreference.setEntries(getThemeEntries());
			themePreference.setDialogTitle(Strings.get("Theme"));
			themePreference.setDefaultValue(NotificationOptions.theme);
			// The theme list is shown only before Android 10.
			themePreference.setVisible(legacyAndroid);
		}


		@Override
		protected void onPreferencesReady(Bundle savedInstanceState) {
			addPreferencesFromResource(yo.app.R.xml.notification_settings);
			// Runs right after inflation so the alert rows and switch states are correct before
			// onStart loads values.
			updateAlertPreferences();
			PreferenceScreen rootScreen = findPreference("root");
			Preference p = findPreference("show");
			p.setTitle(Strings.get("Ongoing notification"));
			// On API 26 and up, the ongoing switch's summary mentions status-bar temperature,
			// because the separate switch for it is removed below.
			if (Build.VERSION.SDK_INT >= 26) {
				p.setSummary(Strings.get("Temperature in Status Bar"));
			}

			p = findPreference("show_forecast");
			p.setTitle(Strings.get("Weather forecast"));
			YoModel model = YoModel.INSTANCE;
			if (model.getLicenseManager().isFree()) {
				p.setSummary(Strings.get("Available in Full Version"));
			}

			p = findPreference("show_on_lock_screen");
			p.setTitle(Strings.get("Show on Lock Screen"));


			p = findPreference("show_temperature_in_status_bar");
			p.setTitle(Strings.get("Temperature in Status Bar"));
			p.setSummary(Strings.get("Show temperature for \"Home\" location"));
			if (Build.VERSION.SDK_INT >= 26) {
				// After removal, findPreference returns null for this key, which is why the load,
				// save and enable code null-check it.
				p.getParent().removePreference(p);
			}

			p = findPreference("warnings");
			p.setTitle(Strings.get("Warnings"));

			p = findPreference("umbrella");
			p.setTitle(Strings.get("Umbrella reminder"));
			p.setSummary(Strings.get("Rain warning in the morning"));

			p = findPreference("temperature_leap");
			p.setTitle(Strings.get("Sudden warming or cooling"));

			p = findPreference("enable_landscape_notification");
			p.setTitle(Strings.get("New landscapes added"));

			p = findPreference("view");
			p.setTitle(Strings.get("View"));
			p.setVisible(legacyAndroid);
			setupThemePreference();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Only the theme list is handled. The summary is refreshed to the chosen label before
			// saving, and returning true lets the change stand.
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference)preference;
				listPreference.setValue((String)newValue);
				listPreference.setSummary(listPreference.getEntry());
				saveSettings();
			}
			return true;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			if ("show".equalsIgnoreCase(key)) {
				// Turning the ongoing notification on or off immediately enables or disables its
				// sub-options.
				setOngoingSubPrefsEnabled(((SwitchPreferenceCompat)preference).isChecked());
			}

			saveSettings();
			return true;
		}

		@Override
		public void onPause() {
			// Saves before the superclass pause so the choices persist when leaving the screen.
			saveSettings();
			super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();
			getActivity().setTitle(Strings.get("Notifications"));
			// Loading must come before updating the alerts, because loadSettings hides every alert
			// row.
			loadSettings();
			updateAlertPreferences();
		}

	}

}
