/*
 * Lets the user pick a landscape through the organizer fragment, then returns the pick to the
 * caller. The fragment gets the launching intent's extras as its arguments. The activity binds to
 * the fragment's view model either when a new fragment attaches or when one already sits in the
 * placeholder. When the view model reports a selection, the selection is packed into a result
 * intent, its code is mapped to an activity result code, and the activity finishes.
 */
package yo.host.ui.landscape;

import app.core.AppHost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.activity.HostActivity;
import app.organizer.LandscapeOrganizerViewModel;
import app.util.UnitValue;
import app.landscape.ui.LandscapeExtrasKt;
import landscape.LandscapeSelection;

import yo.app.R;

public class LandscapeOrganizerActivity extends HostActivity<LandscapeOrganizerFragment> {
    private LandscapeOrganizerViewModel viewModel;

    public LandscapeOrganizerActivity() {
        super(AppHost.getInstance().taskRunner, R.id.fragment_placeholder);
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);
        // A fragment already in the placeholder is bound here. A fresh one from createFragment is
        // bound through its attach callback instead.
        Fragment fragmentPlaceholder = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (fragmentPlaceholder != null) {
            bindViewModel(fragmentPlaceholder);
        }
    }

    @Override
    protected LandscapeOrganizerFragment createFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment fragment = new LandscapeOrganizerFragment();
        fragment.setArguments(getIntent().getExtras());
        fragment.attachedCallbacks.add((Fragment f) -> onFragmentAttached(f));
        return fragment;
    }

    private void onFragmentAttached(Fragment f) {
        bindViewModel(f);
    }

    private void bindViewModel(Fragment fragment) {
        // The view model is scoped to the fragment, so for the same fragment both binding paths
        // get the same instance.
        viewModel = ViewModelProviders.of(fragment, ViewModelFactory.Companion.getInstance()).get(LandscapeOrganizerViewModel.class);
        viewModel.setOnResult(selection -> handleResult(selection));
    }

    private UnitValue handleResult(LandscapeSelection selection) {
        returnResult(selection);
        return null;
    }

    // Codes 10 and 11 map to the standard OK and canceled results, others pass through.
    private int toResultCode(LandscapeSelection selection) {
        int code = selection.resultCode;
        // For example, 10 becomes -1 and 11 becomes 0, while 3 stays 3. A raw code of -1 or 0
        // therefore also reads as OK or canceled.
        return (code == 10)
                ? Activity.RESULT_OK
                : (code == 11) ? Activity.RESULT_CANCELED
                : code;
    }

    protected void finishWithResult(int resultCode, Intent intent) {
        // The result must be set before finish so that it is delivered to the calling activity.
        setResult(resultCode, intent);
        finish();
    }

    private void returnResult(LandscapeSelection selection) {
        Intent intent = new Intent();
        // The selection's extras are written before finishing so that they travel with the result.
        LandscapeExtrasKt.putLandscapeExtras(selection, intent);
        finishWithResult(toResultCode(selection), intent);
    }
}
