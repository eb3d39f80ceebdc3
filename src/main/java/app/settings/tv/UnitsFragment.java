/*
 * Builds the TV units page. The unit systems form one check set, and each unit aspect is a plain
 * row below them. A click on a system row stores that system through UnitSystems and then goes to
 * the base handler. A click on an aspect row pushes AspectFragment with the aspect's id as its
 * argument. Every click is dispatched by the row's action id alone.
 */
package app.settings.tv;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import i18n.Strings;
import units.AspectLabels;
import units.UnitSystem;
import units.UnitSystems;
import yo.app.R;

/**
 * The TV units page: the unit systems to choose from, then one row a unit aspect, which opens
 * AspectFragment to choose that aspect's unit.
 */
public class UnitsFragment extends BaseGuidedStepFragment {
    /**
     * A system row's action id is its index here, so reordering this array changes which system a
     * click selects. The array must stay shorter than ASPECT_BASE.
     */
    private static final String[] SYSTEM_IDS = new String[]{"us", "metric", "uk", "finland", "russia", "custom"};

    /**
     * Ids below ASPECT_BASE are system rows; the rest index AspectLabels.aspectIds.
     */
    private static final int ASPECT_BASE = 100;

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int) action.getId();
        // For example, id 102 opens the aspect at AspectLabels.aspectIds[2].
        if (id >= ASPECT_BASE) {
            Bundle args = new Bundle();
            args.putString(AspectFragment.ARG_ASPECT_ID, AspectLabels.aspectIds[id - ASPECT_BASE]);
            GuidedStepSupportFragment fragment = new AspectFragment();
            fragment.setArguments(args);
            GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
            return;
        }
        // Only system rows reach this line, and their id is an index into SYSTEM_IDS.
        UnitSystems.setSystem(SYSTEM_IDS[id]);
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        String currentId = UnitSystems.getCurrent().getId();
        for (int i = 0; i < SYSTEM_IDS.length; i++) {
            UnitSystem system = UnitSystems.getById(SYSTEM_IDS[i]);
            // An unknown id gets no row, but the loop index is still used as the row id, so the
            // remaining rows map back to their own entries.
            if (system == null) continue;
            // checkSetId 1 groups the system rows so that checking one unchecks the others.
            GuidedAction action = new GuidedAction.Builder(getActivity()).id(i).title(system.getName()).checkSetId(1).build();
            action.setChecked(SYSTEM_IDS[i].equals(currentId));
            actions.add(action);
        }
        // Titles come from the parallel labels array, so labels needs at least as many entries as
        // aspectIds.
        for (int i = 0; i < AspectLabels.aspectIds.length; i++) {
            String title = Strings.localize(AspectLabels.labels[i]);
            actions.add(new GuidedAction.Builder(getActivity()).id(ASPECT_BASE + i).title(title).build());
        }
    }

    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(Strings.localize("Units"), null, getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }
}
