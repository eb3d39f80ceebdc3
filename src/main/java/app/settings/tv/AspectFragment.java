/*
 * Lets the user pick the unit for one measurement aspect, whose id comes from the fragment
 * arguments. onCreateGuidedActions reads the current unit system and builds one radio row per
 * option, where the row id equals the option's index in options; a click stores that option and
 * sets changed. onStart re-reads the current value, clears changed and checks its row, and onStop
 * writes a changed choice into the "custom" unit system. The "pressureLevel" aspect is
 * special-cased throughout: its two options are fixed and it goes through the pressure-level
 * accessors instead of getUnit and setUnit.
 */
package app.settings.tv;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import units.AspectLabels;
import units.ConversionTable;
import units.UnitSystem;
import units.UnitSystems;
import units.Units;

import app.util3.Utils;

import i18n.Strings;

import yo.app.R;

public class AspectFragment extends BaseGuidedStepFragment {
    public static String ARG_ASPECT_ID = "aspectId";
    private static final String[] ASPECT_OPTIONS = new String[]{
        "us",
        "metric",
        "uk",
        "finland",
        "russia",
    };

    private String aspectId;
    private String[] options;
    private String selectedValue;
    /**
     * Cleared in onStart and set by any click, even on the row that is already checked; onStop
     * saves only while it is true.
     */
    private boolean changed = false;

    private void saveAspectSelection() {
        if (!changed) {
            return;
        }
        // Edits always go to the "custom" system, whatever system is current, and setSystem then
        // makes it the current one; validate runs on the edited system first.
        UnitSystem system = UnitSystems.getById("custom");
        if (Utils.equalsNullSafe(aspectId, "pressureLevel")) {
            system.setPressureLevel(selectedValue);
        }
        else {
            system.setUnit(aspectId, selectedValue);
        }
        system.validate();
        UnitSystems.setSystem("custom");
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Row ids are the indices assigned in onCreateGuidedActions, so id 2 selects options[2].
        int id = (int)action.getId();
        String choice = options[id];
        selectedValue = choice;
        changed = true;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // The arguments must hold ARG_ASPECT_ID; aspectId is only assigned here, and
        // createGuidance and onStart both read it.
        aspectId = getArguments().getString(ARG_ASPECT_ID);
        UnitSystem system = UnitSystems.getCurrent();
        if (Utils.equalsNullSafe(aspectId, "pressureLevel")) {
            selectedValue = system.getPressureLevel();
            options = new String[]{"sea", "location"};
        }
        else {
            selectedValue = system.getUnit(aspectId);
            Map<String, Object> map = ConversionTable.getDefault().getConversions(aspectId);
            options = new String[map.size()];
            // Row order follows the key iteration order of the conversion map for this aspect.
            map.keySet().toArray(options);
        }
        for (int i = 0; i < options.length; i++) {
            String value = options[i];
            String s;
            if (Utils.equalsNullSafe(aspectId, "pressureLevel")) {
                s = Strings.localize("sea".equals(value) ? "Sea level" : "Location level");
            }
            else {
                s = Units.getPostfix(value);
            }
            // checkSetId(1) puts every row in one radio group, so checking one row unchecks the
            // others.
            GuidedAction action = new GuidedAction.Builder(getActivity()).id(i).title(s).checkSetId(1).build();
            if (Utils.equalsNullSafe(value, selectedValue)) {
                action.setChecked(true);
            }
            actions.add(action);
        }
    }


    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String from = AspectLabels.getLabel(aspectId);
        String title = Strings.localize(from);
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null, getString(R.string.app_name),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
        return guidance;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isHostReady()) return;
        changed = false;
        UnitSystem system = UnitSystems.getCurrent();
        if (Utils.equalsNullSafe(aspectId, "pressureLevel")) {
            selectedValue = system.getPressureLevel();
        }
        else {
            selectedValue = system.getUnit(aspectId);
        }
        List<String> list = Arrays.asList(options);
        // If the current value is not among the options, indexOf gives -1 and the first row is
        // checked instead.
        int id = list.indexOf(selectedValue);
        if (id == -1) {
            id = 0;
        }
        GuidedAction action = getActions().get(id);
        action.setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        saveAspectSelection();
    }

    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }
}
