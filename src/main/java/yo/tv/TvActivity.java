/*
 * Hosts the TV screen as a single TvHostFragment in the tv_root_fragment container. Construction
 * marks the device as TV. Back presses and new intents go to that fragment, which is looked up
 * again each time through the fragment manager; when it is absent, back falls through and an
 * intent is dropped.
 */
package yo.tv;

import app.core.AppHost;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.activity.FragmentHostActivity;
import log.Logger;
import app.device.DeviceQuirks;

import yo.app.R;

public class TvActivity extends FragmentHostActivity<TvHostFragment> {
    public TvActivity() {
        // The TV quirk is set in the constructor, so it is already on before setupContent or any
        // fragment code runs.
        super(AppHost.getInstance().taskRunner, R.id.tv_root_fragment);
        Logger.debug("TvActivity()");

        DeviceQuirks.setTv(true);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.tv_activity);
        Logger.debugFormat("TvActivity", "doCreate: %s", getIntent());
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        TvHostFragment hostFragment = (TvHostFragment) fm.findFragmentById(R.id.tv_root_fragment);

        // The host fragment gets the first chance at back. The activity's default back runs only
        // when the fragment reports it did not handle it.
        if (hostFragment != null && hostFragment.isBackHandled()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FragmentManager fm = getSupportFragmentManager();
        TvHostFragment fragment = (TvHostFragment) fm.findFragmentById(R.id.tv_root_fragment);

        // An intent that arrives before the fragment exists is ignored.
        if (fragment == null) {
            return;
        }

        fragment.handleNewIntent(intent);
    }

    @Override
    protected TvHostFragment createFragment(Bundle savedInstanceState) {
        return new TvHostFragment();
    }


}
