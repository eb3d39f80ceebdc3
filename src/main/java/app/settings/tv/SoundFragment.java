/*
 * Volume picker with eleven radio rows, from 0% to 100% in steps of ten. A click writes the row's
 * volume to SoundOptions right away, and the row nearest the current volume starts checked.
 */
package app.settings.tv;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.options.SoundOptions;

@SuppressLint("NewApi")
public class SoundFragment extends BaseGuidedStepFragment {
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int) action.getId();
        // Row id i maps to volume i/10, so row 7 sets 0.7.
        float volume = index/10f;
        SoundOptions.INSTANCE.setVolume(volume);
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        // Converted to percent so it can be compared with the ten-step rows.
        float volume = SoundOptions.INSTANCE.getVolume() * 100;
        int count = 11;
        for (int i = 0; i < count; i++) {
            float value = i*10;
            String description = (int)Math.floor(value) + "%";
            // Each row's id is its loop index, which the click handler turns back into a volume;
            // all rows share check set 1.
            GuidedAction action = new GuidedAction.Builder()
                    .id(i)
                    .title(description)
                    .checkSetId(1).build();
            // Checks only the nearest step, so volume 55% checks 60%.
            if (Math.round(volume / 10f) == i) {
                action.setChecked(true);
            }
            actions.add(action);
        }
    }


    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(Strings.localize("Sound"), null, null,
                ContextCompat.getDrawable(getActivity(),R.drawable.ic_volume_up_white_48dp));
        return guidance;
    }

    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }
}
