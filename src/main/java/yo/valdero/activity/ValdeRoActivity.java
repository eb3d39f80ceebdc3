package yo.valdero.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.valdero.ValdeRoFragmentNavigator;
import data.SkyEraserDataHolder;
import photo.PhotoData;
import yo.app.R;
import yo.lib.android.view.ProgressView;

/**
 * The photo landscape editor. Opened with ACTION_OPEN_NEW_PHOTO and the photo's uri as data; the
 * editor screens are fragments in R.id.sky_eraser_fragment_container, opened through
 * ValdeRoFragmentNavigator. It holds the photo being edited for them.
 */
public class ValdeRoActivity extends AppCompatActivity implements SkyEraserDataHolder {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO";

    public boolean analyticsEnabled = true;
    private ProgressView progressView;
    private PhotoData photoData;
    private boolean restoredFromState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valdero_activity);
        progressView = findViewById(R.id.progress_view);
        restoredFromState = savedInstanceState != null;
        if (savedInstanceState != null) {
            photoData = savedInstanceState.getParcelable("photo_data");
            return;
        }
        openPhoto(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openPhoto(intent);
    }

    /**
     * A new photo opens the first editor screen; "action_open_any" (the editor's open menu) only
     * returns to it, the stack already popped.
     */
    private void openPhoto(Intent intent) {
        if (intent.getData() != null) {
            photoData = new PhotoData(null, intent.getData());
        }
        if (getCurrentFragment() == null) {
            ValdeRoFragmentNavigator.showSimpleFragment(getSupportFragmentManager(), false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoData != null) outState.putParcelable("photo_data", photoData);
    }

    @Override
    public PhotoData getPhotoData() {
        return photoData;
    }

    public ProgressView getProgressView() {
        return progressView;
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }

    public boolean isRestoredFromState() {
        return restoredFromState;
    }
}
