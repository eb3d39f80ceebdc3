/*
 * Base preference screen that defers subclass setup until the host activity is ready. The final
 * onCreate checks the host once and calls onPreferencesReady only if that check passes. Change and
 * click handlers return false by default, and list dividers are hidden when the view is built.
 */
package app.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.activity.HostActivity;

public abstract class ThemedPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private boolean hostReady;

    public ThemedPreferenceFragment() {
    	setRetainInstance(false);
        }

	/**
	 * Any host that is not a HostActivity counts as ready; a HostActivity counts only once
	 * isAsyncReady returns true.
	 */
	private boolean isHostReady() {
		return getActivity() instanceof HostActivity
			? ((HostActivity)getActivity()) != null && ((HostActivity)getActivity()).isAsyncReady()
			: true;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the host is not ready here, onPreferencesReady is skipped for this creation.
		hostReady = isHostReady();
		if(hostReady)
			onPreferencesReady(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// A zero-color drawable together with zero height removes the lines between preferences.
		setDivider(new ColorDrawable(0));
		setDividerHeight(0);

		return v;
	}

	protected abstract void onPreferencesReady(Bundle savedInstanceState);

	/**
	 * Returning false tells the preference library not to store the new value; subclasses override
	 * this to accept changes.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
