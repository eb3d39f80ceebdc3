/*
 * Serves as the shared base for the screens hosted by ValdeRoActivity. It loads photo data from
 * the host activity and shows progress, either in the activity's embedded progress view or in a
 * fallback dialog. It fades transient hints in and out, and it saves the landscape once storage
 * permission is settled and any landscape migration has finished. onCreate gets the
 * activity-scoped EraserViewModel, a Handler and the exit flags, and onViewCreated binds the view
 * model listeners, then either requests photo data or posts onViewReady, and sets up the toolbar.
 * Saving runs checkPermissionAndSave, then the permission wizard or the runtime request, then
 * checkStorageAndMigrate, and ends in startPhotoLoad. Subclasses supply the toolbar title and
 * whether the landscape is new.
 */
package app.eraser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import app.activity2.ActivityResultController;
import app.activity2.PermissionKind;
import app.activity2.RestoreReason;
import data.SkyEraserDataHolder;
import app.landscape.migrate.MoveLandscapesToPermittedStorageTask;
import model.EraserViewModel;
import app.landscape4.LandscapeMigrationController;
import log.Logger;
import navigation.NavigationClickListener;
import app.permission.StoragePermissionWizard;
import photo.PhotoData;
import app.state2.AppServices;
import app.state2.StorageSettings;
import app.state3.MessageInfo;
import i18n.Strings;
import app.ui.SystemUiHelper;
import app.util.UnitValue;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.util3.Utils;
import app.util4.BooleanUtils;

import rs.lib.mp.event.EventListener;

import java.util.Map;
import java.util.Objects;

import yo.app.R;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.TransientNotification;

/**
 * Base class for Sky Eraser fragments.
 */
public abstract class ValdeRoBaseFragment extends Fragment {
        private static final String TAG = ValdeRoBaseFragment.class.getCanonicalName();
    /**
     * Tag given by the subclass and used for every log line of this fragment.
     */
    protected final String logTag;
    private final StoragePermissionWizard permissionHelper;
    /**
     * The callbacks are kept in fields so bindViewModel hands the view model the same instances
     * each time it runs.
     */
    private final Function0<UnitValue> retryAction = this::onRetryRequested;
    private final Function1<MessageInfo, UnitValue> errorAction = this::onErrorMessage;
    private final Function1<Boolean, UnitValue> landscapeUpdatedAction = this::onLandscapeUpdated;
    /**
     * Fallback dialog, used only when the activity has no progress view; it is null while none is
     * showing, which stops showProgressDialog from creating a second one.
     */
    private ProgressDialog progressDialog;

    // To post a delayed action.
    private Handler handler;

    // Permission request that is waiting for its result.
    private PendingPermission pendingPermission;

    // Embedded progress view provided by the activity.
    private ProgressView progressView;

    // That's a transient UI element to display a temporary message.
    private View hintView;

    // Time the current hint was shown; lets a delayed hide task detect that it is outdated.
    private long hintStartTime;

    // Moves landscapes to permitted storage.
    private LandscapeMigrationController dataMigrator;

    private EraserViewModel viewModel;
    /**
     * Both exit flags come from the "arg_save_on_exit" and "arg_finish_on_exit" arguments and
     * default to false when there are no arguments.
     */
    private boolean saveOnExit;
    private boolean finishOnExit;
    /**
     * True only when this instance was recreated from state that onSaveInstanceState marked with
     * "extra_restored".
     */
    private boolean restoredFromState;
    /**
     * Built in the constructor with request code 11 and shared with the permission wizard;
     * onActivityResult forwards results to it, and onDestroy resets it.
     */
    private ActivityResultController activityResultHelper;
    /**
     * Set to true by onLandscapeUpdated after a successful update.
     */
    private boolean landscapeUpdated;
    /**
     * The same object must be passed to addListener and removeListener, so the reference is kept
     * in a field rather than written inline at each call.
     */
    private EventListener<Boolean> progressAction = this::onProgressStateChanged;

    public ValdeRoBaseFragment(String logTag) {
        super();
        this.logTag = logTag;
        // The controller and the wizard exist before onCreate, so they are ready for results even
        // when the fragment is recreated.
        activityResultHelper = new ActivityResultController(11);
        permissionHelper = new StoragePermissionWizard(this, activityResultHelper);
    }

    /**
     * Static, so it needs only an activity; the dialog cannot be cancelled, so it closes only
     * through OK, whose handler adds nothing beyond the dialog's default dismissal.
     */
    public static void showNotEnoughMemoryDialog(Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(Strings.translate("Not enough memory.") + "\n" + Strings.translate("Editing is not available."));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", ValdeRoBaseFragment::onOkClicked);
        builder.show();
    }

    /** Returns photo data or null; */
    protected PhotoData getPhotoData() {
        // Detached fragments and hosts that do not implement SkyEraserDataHolder both give null.
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof SkyEraserDataHolder)) {
            return null;
        }

        return ((SkyEraserDataHolder) activity).getPhotoData();
    }

    protected LandscapeInfo getLandscapeInfo() {
        PhotoData photoData = getPhotoData();
        // Expects photo data to be loaded; requireNonNull throws NullPointerException when the
        // landscape info is missing.
        LandscapeInfo li = photoData.landscapeInfo;
        Objects.requireNonNull(li);
        return li;
    }

    protected ValdeRoActivity getValdeRoActivity() {
        return (ValdeRoActivity) getActivity();
    }

    protected boolean shouldSaveOnExit() {
        return saveOnExit;
    }

    protected boolean shouldFinishOnExit() {
        return finishOnExit;
    }

    protected void showPermanentHint(ViewGroup viewGroup, String message) {
        // A display time of -1 schedules no hide task, so the hint stays until hideHint runs.
        showHint(viewGroup, message, false, -1);
    }

    protected void showTimedHint(ViewGroup viewGroup, final String message, final long displayTime) {
        // The display time is in milliseconds, because it is passed straight to postDelayed.
        showHint(viewGroup, message, false, displayTime);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Displays a temporary message.
     *
     * @param viewGroup    Parent view for display in.
     * @param message      Message to show.
     * @param darkSchema   If true, be ready to display on dark background.
     * @param displayTime  -1 if message should be displayed forever,
     *                     long time if the message should be displayed for that long.
     */
    protected void showHint(ViewGroup viewGroup, final String message, final boolean darkSchema, long displayTime) {
        Logger.debug(logTag, "showHint: message=%s", message);

        // Only one hint is tracked, so an older one is faded out first; this also resets
        // hintStartTime.
        if (hintView != null) {
            hideHint();
        }

        final Activity activity = getActivity();

        if (activity == null){
            // Fragment is detached.
            return;
        }

        final TransientNotification hint;
        // The notification view is inflated once into an empty container and reused from child 0
        // afterwards, so the container is expected to hold only that view.
        if (viewGroup.getChildCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            hint = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, viewGroup, false);
            viewGroup.addView(hint);
        }
        else {
            hint = (TransientNotification) viewGroup.getChildAt(0);
        }

        TextView message1View = (TextView) hint.findViewById(R.id.message);
        message1View.setText(message);
        hintView = hint;

        // Fade-in animation.
        Animation animation = AnimationUtils.loadAnimation(hint.getContext(), R.anim.fade_in);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        // The background is chosen when the fade-in starts, so the hint appears with the right
        // colour; visibility is set when the fade-in ends.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (darkSchema) {
                    hint.showDarkBackground();
                }
                else {
                    hint.showGreyBackground();
                }
            }

            @Override public void onAnimationEnd(Animation animation) {
                hint.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });

        hint.startAnimation(animation);

        // Check if we should set up hide task.
        hintStartTime = System.currentTimeMillis();
        // Only a positive time schedules hiding, so 0 and -1 both keep the hint on screen.
        if (displayTime > 0) {
            HintHideTask task = new HintHideTask(hintStartTime);
            handler.postDelayed(task, displayTime);
        }
    }

    /**
     * Routes the migration controller's progress flag to the same show and hide logic used for
     * view model events.
     */
    private void onProgressVisibilityChanged(boolean value) {
        if (value) {
            showProgress();
        }
        else {
            hideProgress();
        }
    }

    protected void showProgress() {
        Logger.info(logTag, "showProgress");
        // The embedded view is preferred, and the dialog is used only when the activity gave no
        // view in onAttach.
        if (progressView != null) {
            showProgressView();
        }
        else {
            showProgressDialog();
        }
    }

    protected void showProgressDialog() {
        FragmentActivity activity = getActivity();
        // A detached fragment gets no dialog, and an existing dialog is kept, so at most one is
        // open at a time.
        if (activity == null) {
            return;
        }

        if (progressDialog != null) {
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(Strings.translate("Please wait..."));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    protected void showProgressView() {
        if (progressView == null) {
            return;
        }

        progressView.setVisibility(View.VISIBLE);
        ProgressBar progressBar = progressView.findViewById(R.id.progress_bar);
        // Each call resets the bar to indeterminate and the text to the generic wait message, so
        // nothing from an earlier use remains.
        progressBar.setIndeterminate(true);
        TextView progressTextView = progressView.findViewById(R.id.progress_text);
        progressTextView.setText(Strings.translate("Please wait..."));
    }

    /**
     * Returning true consumes Back. While the embedded progress view is visible, Back is
     * swallowed; otherwise any busy view model work is cancelled and false lets the activity go
     * back.
     */
    public boolean handleBack() {
        if (isProgressViewVisible()) {
            // Progress view is visible, so just block the Back event.
            return true;
        }

        // Permit to go back.

        // Cancel any active process, but don't block the exit.
        if (viewModel.isBusy()) {
            viewModel.cancel();
        }

        return false;
    }

    protected void updateToolbarTitle() {
        // Assumes an AppCompatActivity host; a detached fragment or a host without a support
        // action bar skips the title update.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null || activity.getSupportActionBar() == null) {
            // No support action bar.
            return;
        }

        activity.getSupportActionBar().setTitle(getToolbarTitle());
    }

    protected abstract String getToolbarTitle();

    protected EraserViewModel getViewModel() {
        return viewModel;
    }

    protected void hideHint() {
        // Zeroing the start time makes any pending HintHideTask outdated.
        hintStartTime = 0;
        if (hintView != null) {
            Logger.debug(logTag, "hideToast");
            final View hint = hintView;
            Animation animation = AnimationUtils.loadAnimation(hint.getContext(), R.anim.fade_out);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {

                }

                @Override public void onAnimationEnd(Animation animation) {
                    hint.setVisibility(View.INVISIBLE);
                }

                @Override public void onAnimationRepeat(Animation animation) {

                }
            });

            hint.startAnimation(animation);
            // The field is cleared at once while the fade-out still runs, so a following showHint
            // does not fade the same view out again; the view stays INVISIBLE in its container and
            // is reused by the next showHint.
            hintView = null;
        }
    }

    protected void hideProgress() {
        Logger.info(logTag, "hideProgress");
        // Both indicators are hidden because either one may be showing; each hide step does
        // nothing when its indicator is absent.
        if (progressView != null) {
            hideProgressView();
        }

        dismissProgressDialog();
    }

    protected void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }

        progressDialog.cancel();
        // Clearing the field lets the next showProgressDialog build a fresh dialog.
        progressDialog = null;
    }

    protected void hideProgressView() {
        if (progressView == null) {
            return;
        }

        // GONE makes isProgressViewVisible false, so handleBack lets Back through again.
        progressView.setVisibility(View.GONE);
    }

    protected boolean isProgressViewVisible() {
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    protected void bindViewModel() {
        // Progress uses a listener list, while the other three are single slots that each call
        // overwrites, so errors, updates and retries go to the fragment bound most recently.
        viewModel.events.addListener(progressAction);
        viewModel.errorListener = errorAction;
        viewModel.landscapeUpdatedListener = landscapeUpdatedAction;
        viewModel.retryListener = retryAction;
    }

    /**
     * Should be overridden to get possibility to react on the photo.
     * Updating some UI for example.
     */
    public void onPhotoDataLoaded(PhotoData data) {
        Logger.info(logTag, "onPhotoDataLoaded");
        // Hides the progress that requestPhotoData showed, so an override that skips super leaves
        // it on screen.
        hideProgress();
    }

    /**
     * Updates system bar components depending on {@link #isFullscreen()} value.
     */
    public void updateStatusBar(boolean value) {
        // The value is the immersive flag, and it applies only on full-screen screens;
        // isFullscreen is false here unless a subclass overrides it.
        if (isFullscreen()) {
            SystemUiHelper.setImmersive(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), value, false);
        }
    }

    @TargetApi(23)
    public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
        // Below API 23 permissions are granted at install time, so the callback runs at once with
        // true.
        if (Build.VERSION.SDK_INT < 23) {
            callback.onResult(true);
            return;
        }

        // When the permission is already granted, the callback also runs at once, before this
        // method returns.
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        // Permission is not granted, so we should request it.
        pendingPermission = new PendingPermission(requestCode, callback, permission);
        requestPermissions(new String[] {permission}, requestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a ValdeRoActivity or the cast throws; a null progress view makes
        // progress fall back to the dialog.
        ValdeRoActivity activity = (ValdeRoActivity) requireActivity();
        progressView = activity.getProgressView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(logTag, "onCreate: state=%s", savedInstanceState);
        // Scoped to the activity, so every fragment of this flow shares one view model and its
        // state.
        viewModel = ViewModelProviders.of(requireActivity()).get(EraserViewModel.class);

        // Created on the main thread here, so the posted hint tasks and onViewReady run on the
        // main thread.
        handler = new Handler();
        Bundle arguments = getArguments();
        if (arguments != null) {
            saveOnExit = arguments.getBoolean("arg_save_on_exit", false);
            finishOnExit = arguments.getBoolean("arg_finish_on_exit", false);
        }

        restoredFromState = savedInstanceState != null && savedInstanceState.getBoolean("extra_restored", false);
        dataMigrator = new LandscapeMigrationController();
        // Migration progress goes through the same show and hide logic as the view model's
        // progress events.
        dataMigrator.setOnProgressVisibilityChanged(value -> { onMigrationStatus(value); return kotlin.Unit.INSTANCE; });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        // The migration is cancelled and the controller dropped, so its callbacks cannot reach a
        // destroyed fragment; the progress listener is removed for the same reason.
        activityResultHelper.reset();
        dataMigrator.cancelMigration();
        dataMigrator = null;
        viewModel.events.removeListener(progressAction);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug(logTag, "onDestroyView");
        // Lets subclasses release view resources before progress is hidden and the view is torn
        // down.
        recycle();
        hideProgress();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.debug(logTag, "onHiddenChanged: hidden=%s", hidden);
        super.onHiddenChanged(hidden);
        // A hidden fragment stops reacting to progress, and showing it again rebinds the listeners
        // and the title, because another fragment may have taken both.
        if (hidden) {
            viewModel.events.removeListener(progressAction);
        }
        else {
            bindViewModel();
            updateToolbarTitle();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pendingPermission == null) {
            // No permission requested.
            return;
        }

        // A result is handled only when both the permission name and the request code match the
        // pending request; anything else is ignored and the pending request is kept.
        if (!Utils.containsString(permissions, pendingPermission.permission)) {
            // Not our request.
            return;
        }

        if (pendingPermission.requestCode != requestCode) {
            // Not our request.
            return;
        }

        // Only the first entry is read, because the request was made for a single permission; the
        // pending request is cleared after its callback runs.
        boolean result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        pendingPermission.callback.onResult(result);
        pendingPermission = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(logTag, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Read back in onCreate to set restoredFromState.
        outState.putBoolean("extra_restored", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info(logTag, "onStart");
        // The title is refreshed on every start, since the action bar is shared with other
        // screens.
        updateToolbarTitle();
    }

    @Override
    public void onStop() {
        Logger.info(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound with the view, so a screen that the back stack brings back takes the listeners again.
        bindViewModel();
        // True means the holder has no usable photo, so one is requested; otherwise the existing
        // photo reaches onPhotoDataLoaded through onViewReady.
        boolean hasPhoto = requiresPhotoData();
        Logger.info(logTag, "onViewCreated: requiresPhotoData=%b", hasPhoto);
        if (hasPhoto) {
            loadPhotoData();
        }
        else {
            // Be sure we are ready for it. Post it to the end of the looper queue.
            handler.post(this::onViewReady);
        }

        // The immersive mode follows isFullscreen, which is false here unless a subclass overrides
        // it.
        SystemUiHelper.setImmersive(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), isFullscreen(), false);
        // Needs the fragment's view to contain R.id.toolbar.
        setupToolbar();
    }

    public final void loadPhotoData() {
        // Request code 0 is used for the initial load.
        requestPhotoData(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to the shared controller, which the permission wizard
        // was built with.
        activityResultHelper.onActivityResult(requestCode, resultCode, data, null);
    }

    protected void recycle() {
        // Hook for subclasses; the base version only logs.
        Logger.debug(logTag, "recycle");
    }

    /** Should be called to read PhotoData object. **/
    public void requestPhotoData(int requestCode){
        Logger.info(logTag, "requestPhotoData");
        // The progress shown here is hidden by onPhotoDataLoaded when the holder calls
        // onRequestFinished.
        showProgress();
        getDataHolder().requestPhotoData(requestCode, isNewLandscape(), this::onRequestFinished);
    }

    public abstract boolean isNewLandscape();

    protected boolean requiresPhotoData() {
        PhotoData photoData = getPhotoData();
        // Any one of the three conditions forces a reload: no photo, a recycled photo, or a photo
        // with no bitmap.
        return photoData == null
                || photoData.isRecycled()
                || photoData.photoBitmap == null;
    }

    /**
     * Saves the landscape once storage access is available.
     *
     * @param shareOnSave passed on to the save step.
     */
    protected void checkPermissionAndSave(boolean shareOnSave) {
        // When StorageSettings is enabled, the wizard path is taken; otherwise the runtime
        // WRITE_EXTERNAL_STORAGE request is made.
        if (StorageSettings.isEnabled()) {
            saveOrRequestPermission(shareOnSave);
        }
        else {
            requestStoragePermission(shareOnSave);
        }
    }

    protected boolean isFullscreen() {
        return false;
    }

    public boolean isRestoredFromState() {
        return restoredFromState;
    }

    protected void hideProgressAfterUpdate() {
        // Subclasses can override this to move on after an update; the base version only hides
        // progress.
        hideProgress();
    }

    /**
     * Leaves the screen: with save, or when it was opened to save on exit, the landscape is saved
     * first and the next step follows once it is (onLandscapeUpdated); else the next step follows.
     */
    protected void finishScreen(boolean save) {
        // With save or saveOnExit, the landscape is saved without sharing; otherwise
        // hideProgressAfterUpdate runs at once.
        if (save || shouldSaveOnExit()) {
            checkPermissionAndSave(false);
        } else {
            hideProgressAfterUpdate();
        }
    }

    public FlagStore getFlagStore(){
        // Returns null when the host does not implement FlagStore.
        if (getActivity() instanceof FlagStore) {
            return (FlagStore) getActivity();
        }

        return null;
    }

    public boolean isLandscapeUpdated() {
        return landscapeUpdated;
    }

    protected void setLandscapeUpdated(boolean value) {
        landscapeUpdated = value;
    }

    public synchronized SkyEraserDataHolder getDataHolder() {
        FragmentActivity activity = getActivity();
        try {
            // A host that does not implement SkyEraserDataHolder makes the cast throw, and the
            // exception is rethrown with a message naming the host class.
            return (SkyEraserDataHolder) activity;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement SkyEraserDataHolder");
        }
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * After a migration, if this landscape's id is among the moved files, points the photo's
     * document URI at the new location before loading; otherwise the URI is left unchanged.
     */
    private void updatePhotoUri() {
        PhotoData photoData = getPhotoData();
        Map<String, MoveLandscapesToPermittedStorageTask.MovedFile> map = dataMigrator.getMigratedLandscapes();
        String landscapeId = photoData.landscapeInfo.getId();
        if (!map.containsKey(landscapeId)) {
            // Nothing to do.
            return;
        }

        MoveLandscapesToPermittedStorageTask.MovedFile movedFile = map.get(landscapeId);
        Uri newUri = movedFile.getTargetFile().getUri();
        Logger.info(logTag, "updatePhotoDataUriAfterMigration: setting document path to %s", newUri.toString());
        photoData.setDocumentUri(newUri);
    }

    /**
     * Makes the fragment's toolbar the activity's action bar each time the view is created, sends
     * navigation clicks to NavigationClickListener and enables the options menu that
     * onCreateOptionsMenu inflates.
     */
    private void setupToolbar() {
        View root = getView();
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(getActivity()));
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setHasOptionsMenu(true);
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
    }

    /**
     * Retry from the rationale dialog repeats the runtime permission request with the same sharing
     * flag.
     */
    private void onRetryClicked(boolean share, DialogInterface dialog, int which) {
        requestStoragePermission(share);
    }

    /**
     * A view model retry always takes the save path with sharing set to true; null is returned as
     * the Kotlin-facing result.
     */
    private UnitValue onRetryRequested() {
        saveOrRequestPermission(true);
        return null;
    }

    private UnitValue onErrorMessage(MessageInfo message) {
        showErrorMessage(message);
        return null;
    }


    /**
     * Only success acts here: it records "param_landscape_updated" on the flag store, marks the
     * landscape updated, then runs hideProgressAfterUpdate; false changes nothing.
     */
    private UnitValue onLandscapeUpdated(Boolean success) {
        if (success) {
            getFlagStore().setFlag("param_landscape_updated", true);
            setLandscapeUpdated(true);
            hideProgressAfterUpdate();
        }

        return null;
    }

    /**
     * Progress events from the view model list go through the same show and hide choice as
     * migration progress.
     */
    private void onProgressStateChanged(Boolean value) {
        if (value) {
            showProgress();
        }
        else {
            hideProgress();
        }
    }

    private UnitValue onMigrationStatus(Boolean value) {
        onProgressVisibilityChanged(value);
        return null;
    }

    private void showErrorMessage(MessageInfo message) {
        Toast.makeText(getActivity(), message.message, BooleanUtils.toInt(message.cancelable)).show();
    }

    private static void onOkClicked(DialogInterface dialog, int which) {
        // Not meant to do anything.
    }

    /**
     * Every save path ends here once storage access is settled, and the load itself is left to the
     * view model.
     */
    private void startPhotoLoad(boolean selfUpdateOnFinish) {
        viewModel.loadPhoto();
    }

    /**
     * Runs from the handler post, after the current main-thread messages, so the rest of
     * onViewCreated and the subclass setup have finished.
     */
    private void onViewReady() {
        onPhotoDataReady();
    }

    private void onPermissionRequestResult(boolean forSharing, StoragePermissionWizard.WizardResult result) {
        // Only an OK result counts as granted; any other result makes checkStorageAndMigrate
        // return without doing anything.
        boolean granted = result == StoragePermissionWizard.WizardResult.OK;
        checkStorageAndMigrate(granted, forSharing);
    }

    private UnitValue onPhotoMigrated(boolean selfUpdateOnFinish) {
        updatePhotoUri();
        startPhotoLoad(selfUpdateOnFinish);
        return null;
    }

    private void onStoragePermissionResult(boolean forSharing, boolean granted) {
        // A denial shows the rationale dialog, whose Retry asks again.
        if (!granted) {
            showPermissionRationale(forSharing);
        }
        else {
            startPhotoLoad(forSharing);
        }
    }

    private void onPhotoDataReady() {
        PhotoData photoData = getPhotoData();
        // Nothing is reported when the photo data is gone by the time the posted call runs.
        if (photoData != null) {
            onPhotoDataLoaded(photoData);
        }
    }

    private void onRequestFinished(PhotoData photoData) {
        Logger.info(logTag, "onRequestFinished");
        onPhotoDataLoaded(photoData);
    }

    private void checkStorageAndMigrate(boolean granted, boolean selfUpdateOnFinish) {
        if (!granted) {
            return;
        }

        // Move landscapes to permitted storage first when needed.
        if (MoveLandscapesToPermittedStorageTask.shouldMoveLandscapes(StorageSettings.secondaryPolicy.hasPermission(PermissionKind.STORAGE))){
            dataMigrator.setOnMigrationFinished(() -> { onPhotoMigrated(selfUpdateOnFinish); return kotlin.Unit.INSTANCE; });
            dataMigrator.startMigration();
        } else {
            startPhotoLoad(selfUpdateOnFinish);
        }
    }

    private void saveOrRequestPermission(boolean forSharing) {
        // When landscape storage is already permitted, the load starts at once and the wizard is
        // skipped.
        boolean granted = AppServices.landscapeStorage.hasPermission();
        if (granted) {
            startPhotoLoad(forSharing);
            return;
        }

        // The result handler is added before the wizard starts, and it captures this call's
        // sharing flag.
        permissionHelper.getResult().addOnce(result -> onPermissionRequestResult(forSharing, result));
        permissionHelper.start(RestoreReason.SAVE_LANDSCAPE);
    }

    public void showPermissionRationale(boolean forSharing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String dialogTitle = Strings.translate(Strings.translate("New landscape"));
        String message = Strings.translate("YoWindow requires a permission to store the landscape before using it.");
        // Cancel does nothing beyond closing the dialog; Retry repeats the runtime request with
        // the same sharing flag.
        builder
                .setMessage(message)
                .setCancelable(true)
                .setTitle(dialogTitle)
                .setNegativeButton(Strings.translate("Cancel"), ValdeRoBaseFragment::onDialogCancel)
                .setPositiveButton(Strings.translate("Retry"), (d, w) -> onRetryClicked(forSharing, d, w));

        builder.create().show();
    }


    private void requestStoragePermission(boolean forSharing) {
        // Uses request code 11, so the result comes back through onRequestPermissionsResult and is
        // matched there.
        requestPermission(o -> onStoragePermissionResult(forSharing, o), Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
    }

    /**
     * Holds the permission name, request code and callback that onRequestPermissionsResult matches
     * results against.
     */
    private class PendingPermission {
        private final String permission;
        private int requestCode;
        private PermissionCallback callback;

        public PendingPermission(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }

    /**
     * Permission result callback interface.
     */
    public interface PermissionCallback {
        void onResult(boolean result);
    }

    /**
     * Posted on the handler by showHint; it hides the hint only if that hint is still the one it
     * was scheduled for.
     */
    private class HintHideTask implements Runnable {
        private long timestamp;

        private HintHideTask(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            if (hintStartTime != timestamp) {
                // Looks like this task is outdated.
                return;
            }

            if (hintView == null) {
                // Looks like too late.
                return;
            }

            hideHint();
        }
    }
}
