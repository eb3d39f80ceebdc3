/*
 * Shows the same landscape card fragment and layout as the full card activity. The one difference
 * is that it gives the host the value from YoModel.buildAsyncAccess() in place of the app host's
 * task runner.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import app.activity.HostActivity;

import landscape.card.LandscapeCardFragment;

import yo.app.R;
import yo.lib.mp.model.YoModel;

public final class LandscapeCardDialogActivity extends HostActivity<LandscapeCardFragment> {
    public LandscapeCardDialogActivity() {
        super(YoModel.buildAsyncAccess(), R.id.fragment_container);
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_card_activity);
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
