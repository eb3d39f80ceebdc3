/*
 * Edits the name of the photo landscape. The name field is filled from the manifest once the photo
 * data loads. Both the Accept button and the menu item lead to accept. accept trims the entry and
 * replaces the manifest only when the name really changes. It then either saves, through
 * checkPermissionAndSave, or pops back. isNewLandscape treats a fragment with no photo data yet as
 * new.
 */
package app.eraser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import i18n.Strings;
import photo.PhotoData;
import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeManifest;

/**
 * The photo landscape's properties: its name. Accept writes the name into the manifest and, when
 * the fragment was opened to save on exit, saves the landscape; otherwise it returns to the
 * previous screen.
 */
public class PropertiesFragment extends ValdeRoBaseFragment {
    private EditText nameEdit;

    public PropertiesFragment() {
        super("PropertiesFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.valdero_properties_fragment, container, false);
        nameEdit = view.findViewById(R.id.name);
        Button button = view.findViewById(R.id.button);
        button.setText(Strings.accept());
        // The button and the accept menu item share one handler.
        button.setOnClickListener(v -> accept());
        return view;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        super.onPhotoDataLoaded(data);
        String name = getLandscapeInfo().getManifest().getName();
        // Filled only while the field is empty, so text the user typed survives a later reload of
        // the photo data.
        if (name != null && nameEdit.getText().length() == 0) nameEdit.setText(name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the accept item in the toolbar while this fragment shows.
        menu.clear();
        inflater.inflate(R.menu.sky_eraser_accept, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.accept) {
            accept();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void accept() {
        // Before the photo data loads there is no manifest to write to, so a press does nothing.
        if (getPhotoData() == null) return;
        // "  Lake  " becomes "Lake"; a blank entry leaves the old name as it is.
        String name = nameEdit.getText().toString().trim();
        LandscapeInfo info = getLandscapeInfo();
        if (!name.isEmpty() && !name.equals(info.getManifest().getName())) {
            // The info seals its manifest: the change goes on a copy.
            LandscapeManifest manifest = info.getManifest().copy();
            manifest.setName(name);
            info.setManifest(manifest);
        }
        if (shouldSaveOnExit()) {
            checkPermissionAndSave(false);
        } else {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    protected void hideProgressAfterUpdate() {
        super.hideProgressAfterUpdate();
        // The view model is also told, after the base class has hidden the progress.
        getViewModel().onProgressHidden();
    }

    @Override
    protected String getToolbarTitle() {
        return Strings.get("Properties");
    }

    @Override
    public boolean isNewLandscape() {
        PhotoData photoData = getPhotoData();
        return photoData == null || photoData.hasSource();
    }
}
