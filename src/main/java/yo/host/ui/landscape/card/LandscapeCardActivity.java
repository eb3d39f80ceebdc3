/*
 * Shows the landscape card fragment in a full activity using the app host's task runner, and
 * passes the launching intent's extras to the fragment as its arguments.
 */
package yo.host.ui.landscape.card;

import app.core.AppHost;

import android.os.Bundle;

import app.activity.HostActivity;

import landscape.card.LandscapeCardFragment;

import yo.app.R;

public final class LandscapeCardActivity extends HostActivity<LandscapeCardFragment> {
    public LandscapeCardActivity() {
        super(AppHost.getInstance().taskRunner, R.id.fragment_container);
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_card_activity);
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        // When the intent carries no extras, getExtras returns null, and the fragment then has no
        // arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
