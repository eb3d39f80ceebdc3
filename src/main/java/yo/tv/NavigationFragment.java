/*
 * Builds one focusable label per location id: home first, then each recent that is neither a
 * repeat nor the resolved home. focusedId is kept in step with the focused label, and each focus
 * change updates the menu buttons according to that label's index. Up, down and delete change the
 * recents in the location manager and apply them. They then rebuild the labels through update and
 * put focus back through getFocusTarget. With a null listener, clicking a label does nothing.
 */
package yo.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import i18n.Strings;
import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

/**
 * The TV side navigation: the home location and the recent locations, one label each, and the
 * location menu (move up, move down, delete) for the focused one. Picking a label hands its id to
 * the listener.
 */
public class NavigationFragment extends Fragment {

    public interface Listener {
        void onLocationSelected(String locationId);
    }

    public Listener listener;
    private NavigationContentLayout content;
    private LocationMenuView menu;
    /**
     * ids and the content's children share one order, so index i of ids is label i, which
     * getFocusTarget relies on.
     */
    private final List<String> ids = new ArrayList<>();
    /**
     * This is null until a label gains focus; indexOf then gives -1, which hides every menu
     * button.
     */
    private String focusedId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        NavigationView view = (NavigationView) inflater.inflate(R.layout.tv_navigation, container, false);
        view.navigationFragment = this;
        content = view.findViewById(R.id.navigation_content);
        menu = view.findViewById(R.id.location_menu);
        menu.deleteBetaButton.setHidden(true);
        menu.upButton.setOnClickListener(v -> move(-1));
        menu.downButton.setOnClickListener(v -> move(1));
        menu.deleteButton.setOnClickListener(v -> deleteFocused());
        update();
        return view;
    }

    /** The view that focus goes to when it leaves the menu: the label of the focused location. */
    public View getFocusTarget() {
        // An id no longer listed (-1) falls back to the first label, home. If there are no labels,
        // the container itself is returned.
        int index = Math.max(0, ids.indexOf(focusedId));
        return index < content.getChildCount() ? content.getChildAt(index) : content;
    }

    /** Fills the labels again from the location manager. */
    public void update() {
        LocationManager manager = YoModel.INSTANCE.getLocationManager();
        ids.clear();
        ids.add("#home");
        for (String id : manager.getRecentLocations()) {
            // The literal "#home" entry already stands for home, so a recent that resolves to the
            // same id is left out, and contains skips repeats.
            if (!ids.contains(id) && !id.equals(manager.resolveId("#home"))) ids.add(id);
        }
        content.removeAllViews();
        for (String id : ids) {
            LocationNavigationTextView label = new LocationNavigationTextView(requireContext(), null);
            // Each id is resolved before lookup, so "#home" shows its location's name. An unknown
            // location or a null name shows the translated "Home".
            LocationInfo info = LocationInfoCollection.getOrNull(manager.resolveId(id));
            String name = info != null ? info.getName() : null;
            label.setText(name != null ? name : Strings.get("Home"));
            label.setFocusable(true);
            // Selection follows focus, so the focused label is also drawn as selected.
            label.setOnFocusChangeListener((v, hasFocus) -> {
                v.setSelected(hasFocus);
                if (hasFocus) focusedId = id;
                updateMenu();
            });
            label.setOnClickListener(v -> {
                if (listener != null) listener.onLocationSelected(id);
            });
            content.addView(label);
        }
        updateMenu();
    }

    private void updateMenu() {
        int index = ids.indexOf(focusedId);
        // Home stays first; the recent locations move among themselves.
        menu.upButton.setHidden(index < 2);
        // With ids [#home, a, b]: on a, up is hidden (index 1) and down is shown; on b, up is
        // shown and down is hidden because b is last.
        menu.downButton.setHidden(index < 1 || index == ids.size() - 1);
        menu.deleteButton.setHidden(index < 1);
    }

    private void move(int step) {
        int index = ids.indexOf(focusedId);
        int other = index + step;
        // These are the same bounds the buttons use: home (0) and no focus (-1) never move, and a
        // step past either end of the recents does nothing.
        if (index < 1 || other < 1 || other >= ids.size()) return;
        LocationManager manager = YoModel.INSTANCE.getLocationManager();
        // focusedId keeps its value through update, so focus follows the moved location to its new
        // index.
        manager.swapRecents(focusedId, ids.get(other));
        manager.apply();
        update();
        getFocusTarget().requestFocus();
    }

    private void deleteFocused() {
        if (ids.indexOf(focusedId) < 1) return;
        LocationManager manager = YoModel.INSTANCE.getLocationManager();
        manager.removeRecent(manager.resolveId(focusedId));
        manager.apply();
        // Focus returns to home, since the deleted id is gone from the rebuilt list.
        focusedId = "#home";
        update();
        getFocusTarget().requestFocus();
    }
}
