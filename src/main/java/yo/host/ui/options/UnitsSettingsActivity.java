/*
 * Shows a unit settings screen where the user either picks a preset unit system from a dialog or
 * overrides single aspects, and any single override switches the selection to the "custom" system.
 * The fragment loads its preferences hidden, fills each aspect list from the default conversion
 * table in onPreferencesReady, copies the current system's units into the lists in onStart, and
 * commits selectedUnit through UnitSystems.setSystem in onPause. selectedUnit starts as the
 * current system id, changes on a dialog pick, and becomes "custom" on any list change. The first
 * list change made while a preset is selected copies every list value into the custom system
 * before the edit is applied.
 */
package yo.host.ui.options;

import app.core.AppHost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.activity.HostActivity;
import app.settings.ThemedPreferenceFragment;
import app.util3.Utils;
import units.AspectLabels;
import units.ConversionTable;
import units.UnitSystem;
import units.UnitSystems;
import units.Units;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import i18n.Strings;
import yo.app.R;

public class UnitsSettingsActivity extends HostActivity {

    /**
     * Ids offered in the system picker, in dialog order. onUnitSelected maps a dialog position
     * back into this array, so this order must match the order of the names the dialog shows.
     */
    private static final String[] unitSystems = { "us", "metric", "uk", "finland", "russia" };

    /**
     * Builds the localized names in the same order as unitSystems, so dialog item i stands for
     * unitSystems[i].
     */
    private static String[] getUnitSystemNames() {
        String[] result = new String[unitSystems.length];
        int n = unitSystems.length;
        for (int i = 0; i < n; i++) {
            UnitSystem unitSystem = UnitSystems.getById(unitSystems[i]);
            result[i] = Strings.localize(unitSystem.getName());
        }
        return result;
    }

    public UnitsSettingsActivity() {
        super(AppHost.getInstance().taskRunner, android.R.id.content);
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        setTitle(Strings.localize("Units"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }

    public static class UnitsSettingsFragment extends ThemedPreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Id of the system to commit in onPause. It is set from the current system, a dialog pick,
         * or "custom" after a list edit.
         */
        private String selectedUnit;

        public UnitsSettingsFragment() {

        }

        /**
         * Entry values come from the conversion table's unit ids for the aspect, and entries are
         * their postfix labels paired by index. AspectLabels.labels is read with the same index i
         * as aspectIds, so the two arrays must line up. The pressure aspect is built by
         * setupPressurePreference instead, and that method also rekeys it.
         */
        private void populateAspects() {
            PreferenceCategory aspectsCategory = (PreferenceCategory) findPreference("aspects");
            aspectsCategory.setTitle(Strings.localize("Units"));
            aspectsCategory.setIconSpaceReserved(false);
            String[] aspectIds = AspectLabels.aspectIds;
            for (int i = 0; i < aspectIds.length; i++) {
                String aspectId = aspectIds[i];
                ListPreference preference = (ListPreference) aspectsCategory.findPreference(aspectId);
                preference.setIconSpaceReserved(false);
                if (Utils.equalsNullSafe(aspectId, "pressureLevel")) {
                    setupPressurePreference(preference);
                    continue;
                }
                Map<String, Object> aspectConversions = ConversionTable.getDefault().getConversions(aspectId);
                int n = aspectConversions.size();
                String[] entries1 = new String[n];
                // Keys are copied once into entries1 and each label is derived from entries1[j],
                // so entries2[j] always labels entries1[j] even if the map's iteration order is
                // arbitrary.
                aspectConversions.keySet().toArray(entries1);
                String[] entries2 = new String[aspectConversions.size()];
                for (int j = 0; j < n; j++) {
                    entries2[j] = Units.getPostfix(entries1[j]);
                }
                preference.setEntries(entries2);
                preference.setEntryValues(entries1);
                preference.setOnPreferenceChangeListener(this);
                preference.setTitle(Strings.localize(AspectLabels.labels[i]));
            }
        }

        /**
         * Activates the selected system, then validates the custom system's contents.
         */
        private void saveUnits() {
            UnitSystems.setSystem(selectedUnit);
            UnitSystem custom = UnitSystems.getById("custom");
            custom.validate();
        }

        private void showUnitDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setItems(UnitsSettingsActivity.getUnitSystemNames(), (di, selected) -> {
                this.onUnitSelected(di, selected);
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Snapshots every list's current value into the custom system. The aspect loop skips
         * "pressureLevel" because that preference now lives under "pressure_level", which is read
         * separately below.
         */
        private void saveCustomUnits() {
            UnitSystem custom = UnitSystems.getById("custom");
            String[] aspectIds = AspectLabels.aspectIds;
            int n = aspectIds.length;
            for (int i = 0; i < n; i++) {
                String aspectId = aspectIds[i];
                if (Utils.equalsNullSafe("pressureLevel", aspectId)) continue;
                ListPreference preference = (ListPreference) findPreference(aspectId);
                preference.setIconSpaceReserved(false);
                String unit = preference.getValue();
                custom.setUnit(aspectId, unit);
            }
            ListPreference preference = (ListPreference) findPreference("pressure_level");
            preference.setIconSpaceReserved(false);
            custom.setPressureLevel(preference.getValue());
        }

        /**
         * Only "sea" shows "Sea level"; any other value, null included, shows "Location level".
         */
        private void updatePressureLevel(String pressureLevel) {
            ListPreference preference = (ListPreference) findPreference("pressure_level");
            preference.setValue(pressureLevel);
            CharSequence label = Strings.localize("sea".equals(pressureLevel) ? "Sea level" : "Location level");
            preference.setSummary(label);
        }

        /**
         * Sets each aspect list to the system's unit and its summary to the matching localized
         * label. It throws when the system names a unit that is not among that list's entry
         * values.
         */
        private void applyUnits(UnitSystem unitSystem) {
            String[] aspectIds = AspectLabels.aspectIds;
            for (int i = 0; i < aspectIds.length; i++) {
                String aspectId = aspectIds[i];
                ListPreference preference = (ListPreference) findPreference(aspectId);
                if (Utils.equalsNullSafe(aspectId, "pressureLevel")) continue;
                String unitId = unitSystem.getUnit(aspectId);
                preference.setValue(unitId);
                int unitIndex = preference.findIndexOfValue(unitId);
                if (unitIndex == -1) {
                    throw new RuntimeException("unitIndex = -1, unitId=" + unitId + ", aspectId=" + aspectId);
                }
                CharSequence entry =  preference.getEntries()[unitIndex];
                preference.setSummary(Strings.localize(entry.toString()));
            }
            updatePressureLevel(unitSystem.getPressureLevel());
            findPreference("unit_system").setSummary(Strings.localize(unitSystem.getName()));
        }

        /**
         * which is the tapped dialog position, valid as an index because getUnitSystemNames
         * follows unitSystems order.
         */
        private void onUnitSelected(DialogInterface dialog, int which) {
            String units = UnitsSettingsActivity.unitSystems[which];
            selectUnitSystem(units);
        }

        /**
         * Only the displayed values and selectedUnit change here. The system becomes active when
         * onPause calls saveUnits.
         */
        private void selectUnitSystem(String units) {
            this.selectedUnit = units;
            UnitSystem unitSystem = UnitSystems.getById(units);
            applyUnits(unitSystem);
        }

        private void setupPressurePreference(ListPreference preference) {
            String[] entries = new String[] {"sea", "location"};
            preference.setEntries(new String[] {Strings.localize("Sea level"), Strings.localize("Location level")});
            preference.setEntryValues(entries);
            preference.setOnPreferenceChangeListener(this);
            // After this rekey, applyUnits, saveCustomUnits, updatePressureLevel and
            // onPreferenceChange all reach the pressure list as "pressure_level".
            preference.setKey("pressure_level");
            preference.setTitle(Strings.localize(Strings.localize("Display pressure for")));
        }

        /**
         * Runs after the preferences are loaded. It reveals the root hidden in
         * onCreatePreferences, titles the unit system row, records the current system as the
         * selection, and fills the aspect lists.
         */
        @Override
        protected void onPreferencesReady(Bundle savedInstanceState) {
            findPreference("root").setVisible(true);
            final Preference unitSystemPreference = findPreference("unit_system");
            unitSystemPreference.setIconSpaceReserved(false);

            String title = Strings.localize("Unit system:");
            // Drops the last colon and anything after it, so "Unit system:" becomes "Unit system".
            // A translation without a colon is only trimmed.
            int cutIndex = title.lastIndexOf(":");
            if (cutIndex != -1) {
                title = title.substring(0, cutIndex);
            }
            title = title.trim();
            unitSystemPreference.setTitle(title);

            UnitSystem unitSystem = UnitSystems.getCurrent();
            selectedUnit = unitSystem.getId();

            unitSystemPreference.setSummary(Strings.localize(unitSystem.getName()));
            unitSystemPreference.setOnPreferenceClickListener(preference -> {
                return this.onUnitsClick(preference);
            });

            populateAspects();
        }

        private boolean onUnitsClick(Preference preference) {
            this.showUnitDialog();
            // The dialog is shown before returning false, which reports the click as not handled.
            return false;
        }

        /**
         * If a preset is still selected, all lists are first snapshotted into the custom system,
         * so custom starts from the preset on screen. The snapshot still holds this list's old
         * value, which the setUnit or setPressureLevel call below then replaces. Returning true
         * lets the preference store newValue.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String aspectId = preference.getKey();

            UnitSystem unitSystem = UnitSystems.getById("custom");

            if (!Utils.equalsNullSafe(this.selectedUnit, "custom")) {
                saveCustomUnits();
                findPreference("unit_system").setSummary(Strings.localize(unitSystem.getName()));
            }

            selectedUnit = "custom";

            ListPreference listPreference = (ListPreference) preference;
            // The summary comes from the entry label at the position of newValue among the entry
            // values.
            int index = ArrayUtils.indexOf(listPreference.getEntryValues(), newValue);
            CharSequence entry = listPreference.getEntries()[index];
            preference.setSummary(entry);

            if ("pressure_level".equals(aspectId)) {
                unitSystem.setPressureLevel((String) newValue);
            } else {
                unitSystem.setUnit(aspectId, (String) newValue);
            }

            return true;
        }

        /**
         * Commits the selection each time the screen leaves the foreground, before the superclass
         * pause runs.
         */
        @Override
        public void onPause() {
            saveUnits();
            super.onPause();
        }

        /**
         * Each time the screen becomes visible, the lists and summaries are refreshed from
         * whatever system is current.
         */
        @Override
        public void onStart() {
            super.onStart();
            applyUnits(UnitSystems.getCurrent());
        }

        /**
         * The root stays hidden until onPreferencesReady has titled and filled its children.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.units_settings);
            findPreference("root").setVisible(false);
        }

    }
}
