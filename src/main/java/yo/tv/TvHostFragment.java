/*
 * Hosts the TV scene and the navigation as child fragments that are looked up by tag.
 * showNavigation and hideNavigation commit with commitNow, so the navigation's views are shown or
 * hidden before focus moves. Showing the navigation also refreshes its labels. A picked location
 * hides the navigation and is passed to the scene's window host on its GL thread. There it is
 * selected unless the host is disposing.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.preload.MainWindowBase;
import yo.app.R;

/**
 * The fragment of TvActivity: the TV scene (TvFragment) with the side navigation over its left
 * edge, hidden until the scene asks for it. Back closes the navigation first.
 */
public class TvHostFragment extends Fragment {
    private static final String SCENE_TAG = "scene";
    private static final String NAVIGATION_TAG = "navigation";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_host_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        NavigationFragment navigation = getNavigationFragment();
        // After a recreation, the restored fragments are found by tag and reused. Only a first
        // creation adds them, with the navigation hidden.
        if (navigation == null) {
            navigation = new NavigationFragment();
            fm.beginTransaction()
                    .add(R.id.tv_scene, new TvFragment(), SCENE_TAG)
                    .add(R.id.tv_navigation, navigation, NAVIGATION_TAG)
                    .hide(navigation)
                    .commit();
        }
        // This is set on every view creation, because a restored NavigationFragment is a new
        // object without the listener.
        navigation.listener = this::selectLocation;
    }

    public TvFragment getTvFragment() {
        return (TvFragment) getChildFragmentManager().findFragmentByTag(SCENE_TAG);
    }

    private NavigationFragment getNavigationFragment() {
        return (NavigationFragment) getChildFragmentManager().findFragmentByTag(NAVIGATION_TAG);
    }

    public boolean isNavigationShown() {
        NavigationFragment navigation = getNavigationFragment();
        return navigation != null && !navigation.isHidden();
    }

    public void showNavigation() {
        NavigationFragment navigation = getNavigationFragment();
        if (navigation == null || !navigation.isHidden()) return;
        // The commit must run at once, before update and the focus request, because a hidden
        // fragment's labels cannot take focus.
        getChildFragmentManager().beginTransaction().show(navigation).commitNow();
        navigation.update();
        navigation.getFocusTarget().requestFocus();
    }

    public void hideNavigation() {
        NavigationFragment navigation = getNavigationFragment();
        if (navigation == null || navigation.isHidden()) return;
        getChildFragmentManager().beginTransaction().hide(navigation).commitNow();
        // Focus goes back to the scene's container so it does not stay on a label that is now
        // hidden.
        View scene = getView() != null ? getView().findViewById(R.id.tv_scene) : null;
        if (scene != null) scene.requestFocus();
    }

    /** Back closes the navigation when it is shown; else the activity handles it. */
    public boolean isBackHandled() {
        if (!isNavigationShown()) return false;
        hideNavigation();
        return true;
    }

    public void handleNewIntent(Intent intent) {
        TvFragment scene = getTvFragment();
        if (scene != null) scene.handleIntent(intent);
    }

    private void selectLocation(String locationId) {
        // The navigation is hidden first, so focus is back on the scene even when no host is found
        // below.
        hideNavigation();
        TvFragment scene = getTvFragment();
        MainWindowBase host = scene != null ? scene.getWindowHost() : null;
        if (host == null) return;
        // Selection runs on the GL thread. The disposing check there covers a host torn down
        // between the post and the run.
        host.getGlThread().post(() -> {
            if (!host.isDisposing()) host.selectLocation(locationId, false);
        });
    }
}
