/*
 * Activity that hosts the stations map fragment in the default container, backed by asynchronous
 * model access. The fragment gets the launching intent's extras as its arguments, and the action
 * bar, when present, shows an up button.
 */
package yo.weather.ui.mp.map;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.activity.HostActivity;

import stations.StationsMapFragment;

import ui.FragmentContainers;
import yo.app.R;

import yo.lib.mp.model.YoModel;

public final class StationsMapActivity extends HostActivity<StationsMapFragment> {
    public StationsMapActivity() {
        super(YoModel.buildAsyncAccess(), FragmentContainers.DEFAULT);
    }

    @Override
    protected StationsMapFragment createFragment(Bundle savedInstanceState) {
        StationsMapFragment fragment = new StationsMapFragment();
        // getExtras returns null when the intent has no extras, so the fragment may receive null
        // arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        setContentView(R.layout.stations_map);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
