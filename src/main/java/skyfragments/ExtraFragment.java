/*
 * Editor screen that shows its own layout and takes its title from the string table. It counts as
 * a new landscape when it has no photo data or when that data has a source.
 */
package skyfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.eraser.ValdeRoBaseFragment;
import i18n.Strings;
import photo.PhotoData;
import yo.app.R;

/**
 * A plain editor screen with the editor's toolbar over the photo landscape being edited.
 */
public class ExtraFragment extends ValdeRoBaseFragment {
    public ExtraFragment() {
        super("ExtraFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.valdero_extra_fragment, container, false);
    }

    @Override
    protected String getToolbarTitle() {
        return Strings.get("Edit Landscape");
    }

    @Override
    public boolean isNewLandscape() {
        PhotoData photoData = getPhotoData();
        // A null photoData returns true before hasSource is read.
        return photoData == null || photoData.hasSource();
    }
}
