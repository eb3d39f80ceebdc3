package yo.valdero.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.eraser.FlagStore;
import app.state3.MessageInfo;
import app.valdero.ValdeRoFragmentNavigator;
import app.widget.style.EditorType;
import data.SkyEraserDataHolder;
import i18n.Strings;
import model.EraserViewModel;
import photo.FenneRenHelper;
import photo.PhotoData;
import picker.PhotoResult;
import photo2.PhotoAndMaskLoadTask;
import rs.lib.mp.event.EventListener;
import yo.app.R;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask;

/**
 * The photo landscape editor. Opened with ACTION_OPEN_NEW_PHOTO and the photo's uri as data (or a
 * saved landscape's id, with the screen to open it on as "EXTRA_SCREEN"); the
 * editor screens are fragments in R.id.sky_eraser_fragment_container, opened through
 * ValdeRoFragmentNavigator, following the steps of the shared EraserViewModel (each step names the
 * screen just done, and the next one opens). It holds the photo being edited for them, and their
 * flags.
 */
public class ValdeRoActivity extends AppCompatActivity implements SkyEraserDataHolder, FlagStore {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO";

    public boolean analyticsEnabled = true;
    private ProgressView progressView;
    private PhotoData photoData;
    private boolean restoredFromState;
    private EraserViewModel viewModel;
    private final Bundle flags = new Bundle();
    // The view model outlives a recreated activity: its listeners go with this one (onDestroy).
    private final EventListener<EditorType> stepsAction = this::openStep;
    private final EventListener<Boolean> finishedAction = this::onEditFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valdero_activity);
        progressView = findViewById(R.id.progress_view);
        restoredFromState = savedInstanceState != null;
        viewModel = new ViewModelProvider(this).get(EraserViewModel.class);
        viewModel.steps.add(stepsAction);
        viewModel.finished.add(finishedAction);
        if (savedInstanceState != null) {
            photoData = savedInstanceState.getParcelable("photo_data");
            viewModel.photoData = photoData;
            if (getIntent().getStringExtra("EXTRA_SCREEN") != null) {
                getSupportFragmentManager().addOnBackStackChangedListener(() -> {
                    if (getCurrentFragment() == null) viewModel.exit();
                });
            }
            return;
        }
        openPhoto(getIntent());
    }

    /**
     * The way is choice, sky eraser, sky edge, horizon level, then pan and crop, which saves the
     * landscape and ends the edit; the properties (name) save on Accept.
     */
    private void openStep(EditorType step) {
        switch (step) {
            case ERASER_CHOICE:
                ValdeRoFragmentNavigator.showPlainFragment(getSupportFragmentManager(), true, false);
                break;
            case SKY_EDITOR:
                ValdeRoFragmentNavigator.showBlurPreview(getSupportFragmentManager(), false, true, false, false);
                break;
            case OUTLINE:
                ValdeRoFragmentNavigator.showHorizonLevelPreview(getSupportFragmentManager(), false);
                break;
            case HORIZON_LEVEL:
                ValdeRoFragmentNavigator.showCropPreview(getSupportFragmentManager(), false, true, true, true);
                break;
            case CROP:
            case PROPERTIES:
                ValdeRoFragmentNavigator.showOptionsFragment(getSupportFragmentManager(), true);
                break;
            default:
                break;
        }
    }

    /**
     * The result's data is the saved landscape's id (IntentHelper.parseResult): its file, else its
     * document, as PhotoData names a saved landscape.
     */
    private void onEditFinished(Boolean saved) {
        Intent data = new Intent();
        if (Boolean.TRUE.equals(saved)) {
            String path = photoData.landscapeInfo.getLocalPath();
            Uri document = photoData.getDocumentUri();
            data.setData(path != null ? Uri.parse("file://" + path) : document != null ? document : Uri.parse(photoData.landscapeInfo.getId()));
        }
        setResult(Boolean.TRUE.equals(saved) ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void setFlag(String s, boolean value) {
        flags.putBoolean(s, value);
    }

    @Override
    public boolean getFlag(String s, boolean defaultValue) {
        return flags.getBoolean(s, defaultValue);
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
        String screen = intent.getStringExtra("EXTRA_SCREEN");
        if (screen != null) {
            openLandscape(intent.getData().toString(), screen);
            return;
        }
        if (intent.getData() != null) {
            // The photo gets a new landscape info, as a picked photo does.
            PhotoResult result = new FenneRenHelper(this).handleActivityResult(100, RESULT_OK, intent);
            if (result.getSuccess()) {
                photoData = new PhotoData(result.getLandscapeInfo(), result.getUri());
                viewModel.photoData = photoData;
            }
        }
        if (getCurrentFragment() == null) {
            ValdeRoFragmentNavigator.showSimpleFragment(getSupportFragmentManager(), false);
        }
    }

    /**
     * A saved landscape (its id, "EXTRA_SCREEN" the editor screen's name, as
     * EditLandscapeController.openEraser asks): its info from the collection, loaded there first
     * (on this thread, as the main screen loads it) when it is not yet, its photo and mask
     * read from its file when the screen asks for them; saving it writes the same landscape.
     */
    private void openLandscape(String landscapeId, String screen) {
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        if (info == null) {
            LandscapeManifestLoadTask load = new LandscapeManifestLoadTask(landscapeId);
            load.onFinishSignal.addOnceFunction(e -> {
                if (load.isSuccess()) {
                    openLandscape(landscapeId, screen);
                } else {
                    // An id it cannot open: as a photo that cannot be read.
                    Toast.makeText(this, Strings.translate("Error"), Toast.LENGTH_SHORT).show();
                    viewModel.exit();
                }
                return kotlin.Unit.INSTANCE;
            });
            load.start();
            return;
        }
        photoData = PhotoData.create(info);
        viewModel.photoData = photoData;
        FragmentManager manager = getSupportFragmentManager();
        if (EditorType.SKY_EDITOR.screenName().equals(screen)) {
            ValdeRoFragmentNavigator.showPlainFragment(manager, false, false, true);
        } else if (EditorType.OUTLINE.screenName().equals(screen)) {
            ValdeRoFragmentNavigator.showBlurPreview(manager, false, false, true, true);
        } else if (EditorType.HORIZON_LEVEL.screenName().equals(screen)) {
            ValdeRoFragmentNavigator.showHorizonLevelPreview(manager, true);
        } else if (EditorType.CROP.screenName().equals(screen)) {
            ValdeRoFragmentNavigator.showCropPreview(manager, false, false, true, true);
        } else {
            ValdeRoFragmentNavigator.showOptionsFragment(manager, true, true);
        }
        // The navigator puts horizon level and properties on the back stack: Back from the screen
        // opened leaves none, and closes the editor as Back from the others does.
        manager.addOnBackStackChangedListener(() -> {
            if (getCurrentFragment() == null) viewModel.exit();
        });
    }

    @Override
    protected void onDestroy() {
        viewModel.steps.remove(stepsAction);
        viewModel.finished.remove(finishedAction);
        super.onDestroy();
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

    @Override
    public void requestPhotoData(int requestCode, boolean isNewLandscape, Callback callback) {
        PhotoAndMaskLoadTask task = new PhotoAndMaskLoadTask(photoData, 0, false);
        task.onFinishSignal.addOnceFunction(e -> {
            if (task.getResult() != null) {
                photoData = task.getResult();
                viewModel.photoData = photoData;
            } else if (!task.isCancelled() && viewModel.errorListener != null) {
                viewModel.errorListener.invoke(new MessageInfo(Strings.translate("Error"), false));
                // Without its photo the editor has nothing to show: it closes, as its preview does,
                // and its screen is not handed the photo it lacks.
                viewModel.exit();
                return kotlin.Unit.INSTANCE;
            }
            // Handed to the screen once its views are laid out, as a photo already read is (posted
            // from its onViewCreated): the crop needs its size first.
            getWindow().getDecorView().post(() -> callback.onPhotoData(task.getResult()));
            return kotlin.Unit.INSTANCE;
        });
        task.start();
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
