/*
 * Runs a sky-erasing screen in which a DrawingView holds the photo and its mask, and a bottom bar
 * of marker buttons is rebuilt for each of three scenes: main, yellow selection and results.
 * Button clicks pass through dispatchButtonClick to either the current scene's
 * ToolbarClickListener subclass or the shared undo/preview listener. These change the brush, start
 * red or blue marking, or switch scenes through showScene. Colour-kill callbacks from DrawingView
 * update hints and progress and set yellowAreaSelected and redMarkerDrawn, which gate
 * continueToSkyEditor and are kept across recreation in the instance-state bundle. Before leaving,
 * stopColorKill commits any pending mask and storeMask moves the result into the shared photo
 * data, then saving or navigation follows.
 */
package app.eraser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.Analytics;
import app.valdero.ValdeRoFragmentNavigator;
import app.ui.SampleAppChecker;
import app.util4.DisplayUtils;
import app.widget.style.EditorType;
import i18n.Strings;

import log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import photo.PhotoData;
import yo.app.R;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.DrawingView;
import yo.valdero.ui.view.BottomBarButton;

import static yo.valdero.core.DrawingView.BrushType.BLUE_PEN;
import static yo.valdero.core.DrawingView.BrushType.RED_PEN;
import static yo.valdero.core.DrawingView.BrushType.SMART_ERASER;

public class EditorFragment extends ValdeRoBaseFragment implements DrawingView.OnEditListener, View.OnClickListener, View.OnSystemUiVisibilityChangeListener {
    private static final String LOG_TAG = EditorFragment.class.getCanonicalName();
    /**
     * Starts as a no-op listener; every bar setup replaces it with that scene's
     * ToolbarClickListener before any marker button is wired to it.
     */
    private View.OnClickListener buttonClickListener = v -> ignoreClick(v);

    /**
     * Gathers bottom bar button click handling in one place.
     */
    private abstract class ToolbarClickListener implements View.OnClickListener {
        /**
         * Clicks are ignored while DrawingView still has a colour-kill path, so a stroke in
         * progress is not disturbed by a tool change.
         */
        @Override
        public void onClick(View v) {
            if (drawingView.hasColorKillPath()) {
                Logger.d("EditorFragment", "bottom button click canceled");
                return;
            }
            // Only a true result moves the highlight to the clicked button; false keeps the
            // current highlight, which the magic-wand branches rely on because
            // updateMagicWandButton has already set it.
            if (!handleButton(v.getId())) return;
            buttonHolder.clearSelection();
            buttonHolder.selectButtons(v.getId());
        }

        protected abstract boolean handleButton(int id);
    }

    /**
     * Handler for the main scene, where the red, blue and smart-eraser buttons only switch the
     * DrawingView brush and the yellow button leads to the selection scene.
     */
    private class BrushClickListener extends ToolbarClickListener {
        @Override
        protected boolean handleButton(int id) {
            if (id == R.id.penButton) {
                drawingView.setBrushType(RED_PEN);
            } else if (id == R.id.eraserButton) {
                drawingView.setBrushType(BLUE_PEN);
            } else if (id == R.id.smartEraserButton) {
                drawingView.setBrushType(SMART_ERASER);
            } else if (id == R.id.yellowPenButton) {
                // setScene rebuilds the bar and replaces buttonHolder, so returning true makes the
                // generic code highlight the yellow button in the new holder.
                setScene(PHOTO_SELECT);
                return true;
            } else if (id == R.id.magicWandMode) {
                toggleColorKillerMode();
                // Returning false stops the generic code from overwriting the wand highlight that
                // toggleColorKillerMode just updated.
                return false;
            }
            return true;
        }
    }

    /**
     * Handler shared by the selection and results scenes, where the markers drive DrawingView's
     * colour-kill marking instead of plain brushes.
     */
    private class YellowMarkerClickListener extends ToolbarClickListener {
        /**
         * stopColorKill must run first so that any pending mask is committed and the callback is
         * detached before the main bar is built.
         */
        private void returnToMainScene() {
            stopColorKill();
            setScene(PHOTO_MAIN);
        }

        @Override
        protected boolean handleButton(int id) {
            if (id == R.id.penButton) {
                // clearMask resets the editor and refreshes the title before red marking starts
                // and the erase hint replaces the current hint.
                clearMask();
                drawingView.startRedMarking();
                showEraseHint();
            } else if (id == R.id.eraserButton) {
                drawingView.startBlueMarking();
                showRecoverHint();
            } else if (id == R.id.yellowPenButton) {
                // The rebuild is forced because setScene would skip it when sceneId is already
                // PHOTO_SELECT, as it is in the selection scene; the isSelected check skips the
                // rebuild when yellow is already the active tool.
                if (!buttonHolder.yellowPenButton.isSelected()) {
                    showScene(PHOTO_SELECT, true);
                }
                return true;
            } else if (id == R.id.magicWandMode) {
                toggleColorKillerMode();
                return false;
            } else if (id == R.id.closeSeekBar) {
                // closeSeekBar is not one of the ButtonHolder views, so the selectButtons call
                // that follows highlights nothing in the rebuilt main bar.
                returnToMainScene();
            }
            return true;
        }
    }

    // Handles undo and preview buttons, which are not kept selected
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (drawingView.hasColorKillPath()) {
                Logger.d("EditorFragment", "bottom button click canceled");
                return;
            }
            // Undo and preview act immediately and are never highlighted, because ButtonHolder
            // does not track them.
            int id = v.getId();
            if (id == R.id.undoButton) {
                drawingView.undo();
            } else if (id == R.id.previewButton) {
                // The preview is stacked over this editor in the same container: the current
                // fragment is hidden rather than replaced, so its view state remains for the
                // return through the back stack.
                Bitmap preview = drawingView.renderRotatedPhoto();
                EditorPreviewFragment fragment = new EditorPreviewFragment();
                fragment.setPreviewBitmap(preview);
                Bundle arguments = new Bundle();
                arguments.putInt("preview_mode", ValdeRoPreviewFragment.PreviewMode.MODE_PREVIEW.ordinal());
                fragment.setArguments(arguments);

                Fragment currentFragment = getValdeRoActivity().getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
                FragmentTransaction ft = getValdeRoActivity().getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) {
                    ft.hide(currentFragment);
                }
                ft.add(R.id.sky_eraser_fragment_container, fragment, "editor_preview");
                ft.addToBackStack(null);
                ft.commit();
                // Added again on every preview open; backStackListener removes itself once this
                // editor is current again.
                getValdeRoActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
            }
        }
    };

    /**
     * Scene ids used by showScene; sceneId holds -1 until the first scene is shown and again after
     * recycle.
     */
    private static final int PHOTO_MAIN = 1;
    private static final int PHOTO_SELECT = 2;
    private static final int PHOTO_RESULTS = 3;
    /**
     * Runs on every back-stack change but acts only once the current fragment is an
     * EditorFragment, refreshing the title and then unregistering itself.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getValdeRoActivity().getCurrentFragment() instanceof EditorFragment) {
                updateToolbarTitle();
                getValdeRoActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
            }
        }
    };

    /**
     * Receives DrawingView's colour-kill events; attachColorKillCallback installs it and
     * stopColorKill removes it, so these methods run only while colour kill is attached.
     */
    private DrawingView.ColorKillUiCallback colorKillCallback = new DrawingView.ColorKillUiCallback() {
        @Override
        public void onMaskCreated() {
            Logger.log("EditorFragment", "onColorKillFinished");
            hideProgressView();
        }

        @Override
        public void onPathRejected() {
            showPermanentHint(toastContainer, Strings.translate("First select this area with Yellow marker, then erase with Red one"));
        }

        @Override
        public void onUndoEmpty() {
            showTimedHint(toastContainer, Strings.translate("Список изменений пуст."), TimeUnit.SECONDS.toMillis(2));
        }

        // A new yellow selection records the area as chosen and marks the photo data saved, so
        // showYellowMarkerBar no longer disables the bar; it then shows the erase hint and moves
        // to the results scene.
        @Override
        public void onMaskChanged() {
            Logger.log("EditorFragment", "onSelectAreaModeEnabled");
            yellowAreaSelected = true;
            getPhotoData().setSaved(true);
            showEraseHint();
            setScene(PHOTO_RESULTS);
        }

        // Red strokes count only in the results scene: any positive length unlocks
        // continueToSkyEditor, and a longer stroke also shows the timed hint. Example with a 94 px
        // threshold: a 50 px stroke only sets redMarkerDrawn, while a 120 px stroke also shows
        // "Good job.".
        @Override
        public void onPathDrawn() {
            if (sceneId == PHOTO_RESULTS) {
                int redLength = drawingView.getColorKillRedPathLength();
                // The threshold is 15 millimetres in pixels. At 160 dpi that is about 94 px.
                int redThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15, getContext().getResources().getDisplayMetrics());
                if (redLength > 0) {
                    redMarkerDrawn = true;
                }
                if (redLength > redThreshold) {
                    showGoodJobToast();
                }
            }
        }

        @Override
        public void onMaskReset() {
            Logger.log("EditorFragment", "onColorKillStarted");
            showProgressView();
        }

        @Override
        public void onUndoStarted() {
            showProgress();
        }

        @Override
        public void onUndoFinished() {
            hideProgress();
        }
    };

    /**
     * Menu resource for onCreateOptionsMenu; -1 fails its > 0 check, so no menu is inflated until
     * updateMenuForState sets one.
     */
    private int menuResId = -1;
    /**
     * Because -1 matches no scene id, the first setScene after creation or recycle always rebuilds
     * the bar.
     */
    private int sceneId = -1;
    private WeakReference<Bitmap> maskBitmapRef = new WeakReference<>(null);
    private ViewGroup bottomBar;
    private ButtonHolder buttonHolder;
    private DrawingView drawingView;
    private WarningDialogListener dialogListener = new WarningDialogListener(this);
    private View rootView;
    private ToolbarClickListener clickHandler;
    private ViewGroup toastContainer;
    /**
     * Both flags gate continueToSkyEditor; onPhotoDataLoaded sets both when a photo with a source
     * arrives with a mask.
     */
    private boolean yellowAreaSelected;
    private boolean redMarkerDrawn;
    private Button nextButton;

    public EditorFragment() {
        super("EditorFragment");
    }

    /**
     * Empty on purpose: this is the no-op handler that buttonClickListener holds before any bar is
     * set up.
     */
    private static void ignoreClick(View view) {
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Looks up the marker buttons in the bar that was just inflated and tracks the highlighted
     * ones; a layout may lack some of them, so the match helpers skip null lookups.
     */
    private class ButtonHolder {
        private final View previewButton;
        private final View undoButton;
        private final View eraserButton;
        private final View penButton;
        private final View magicWandModeButton;
        private final View magicThresholdSeekBar;
        private final View smartEraserButton;
        private final View yellowPenButton;
        private List<View> selectedViews;

        ButtonHolder(View root) {
            penButton = root.findViewById(R.id.penButton);
            eraserButton = root.findViewById(R.id.eraserButton);
            undoButton = root.findViewById(R.id.undoButton);
            previewButton = root.findViewById(R.id.previewButton);
            magicThresholdSeekBar = root.findViewById(R.id.magic_threshold_seek_bar);
            smartEraserButton = root.findViewById(R.id.smartEraserButton);
            yellowPenButton = root.findViewById(R.id.yellowPenButton);
            magicWandModeButton = root.findViewById(R.id.magicWandMode);
            selectedViews = new ArrayList<>();
        }

        /**
         * Only a button whose id equals id is changed, so each call highlights at most the one
         * matching view among the five.
         */
        private void selectIfMatches(View button, int id) {
            if (button == null) return;
            if (button.getId() == id) {
                button.setSelected(true);
                selectedViews.add(button);
            }
        }

        private void deselectIfMatches(View button, int id) {
            if (button == null) return;
            if (button.getId() == id) {
                button.setSelected(false);
                selectedViews.remove(button);
            }
        }

        /**
         * Undo and preview are not in this list, so they can never be highlighted.
         */
        public void selectButtons(int id) {
            selectIfMatches(penButton, id);
            selectIfMatches(eraserButton, id);
            selectIfMatches(smartEraserButton, id);
            selectIfMatches(yellowPenButton, id);
            selectIfMatches(magicWandModeButton, id);
        }

        public void deselectButtons(int id) {
            deselectIfMatches(penButton, id);
            deselectIfMatches(eraserButton, id);
            deselectIfMatches(smartEraserButton, id);
            deselectIfMatches(yellowPenButton, id);
            deselectIfMatches(magicWandModeButton, id);
        }

        /**
         * Clears only the views recorded by selectButtons; other highlights are left alone.
         */
        public void clearSelection() {
            for (View v : selectedViews) {
                v.setSelected(false);
            }
            selectedViews.clear();
        }
    }

    @Override
    public boolean handleBack() {
        if (getViewModel().photoData.sourcePhoto != null && getViewModel().photoData.sourcePhoto.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
            getViewModel().discardAutoMask();
        }
        if (super.handleBack()) {
            return true;
        }
        if (drawingView.canUndo()) {
            showBackWarning();
            return true;
        }
        drawingView.resetChanges();
        if (shouldFinishOnExit()) {
            getViewModel().finish();
        }
        return false;
    }

    /**
     * Main scene: the plain-brush bar with the red pen highlighted and the title refreshed.
     */
    private void setupMainBottomBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_main_bottom_bar_items, inflater);
        clickHandler = new BrushClickListener();
        buttonClickListener = clickHandler;

        addBottomBarButton(R.id.undoButton, "undo", null, R.drawable.undo, toolbarClickListener);
        addBottomBarButton(R.id.penButton, "red marker", Strings.translate("Erase"), R.drawable.ic_red_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.eraserButton, "blue marker", Strings.translate("Recover"), R.drawable.ic_blue_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.yellowPenButton, "yellow marker", Strings.translate(Strings.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.previewButton, "preview", Strings.translate("Preview"), R.drawable.ic_preview, toolbarClickListener);
        buttonHolder.selectButtons(R.id.penButton);

        updateToolbarTitle();
    }

    private void showEraseHint() {
        showPermanentHint(toastContainer, Strings.format("Step {0}.", "2") + " " + Strings.translate("Erase the sky - draw with Red marker over Yellow areas"));
    }

    private void setScene(int scene) {
        showScene(scene, false);
    }

    /**
     * Rebuilds the bottom bar for a scene; unless force is true, asking for the current scene does
     * nothing. A missing activity or view returns before sceneId is updated, so a later call will
     * try again, while an unknown scene id rebuilds nothing but is still stored.
     */
    private void showScene(int scene, boolean force) {
        Logger.log("EditorFragment", "showScene: force=%b, sceneId=%d, currentSceneId=%d", force, scene, sceneId);
        if (!force && sceneId == scene) return;
        if (getActivity() == null) return;
        final ViewGroup container = (ViewGroup) getView();
        if (container == null) return;
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        switch (scene) {
            case PHOTO_MAIN:
                setupMainBottomBar(inflater);
                break;
            case PHOTO_SELECT:
                showYellowMarkerBar(inflater);
                break;
            case PHOTO_RESULTS:
                showYellowResultsBar(inflater);
                break;
        }
        sceneId = scene;
    }

    /**
     * Results scene: the same buttons as selection but with other pencil drawables, and all
     * buttons re-enabled because the selection scene may have disabled them.
     */
    private void showYellowResultsBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);
        clickHandler = new YellowMarkerClickListener();
        buttonClickListener = clickHandler;

        addBottomBarButton(R.id.undoButton, "undo", null, R.drawable.undo, toolbarClickListener);
        addBottomBarButton(R.id.penButton, "red marker", Strings.translate("Erase"), R.drawable.red_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.eraserButton, "blue marker", Strings.translate("Recover"), R.drawable.blue_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.yellowPenButton, "yellow marker", Strings.translate(Strings.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.previewButton, "preview", Strings.translate("Preview"), R.drawable.ic_preview, toolbarClickListener);

        updateToolbarTitle();
        setBottomBarEnabled(true);
        buttonHolder.selectButtons(R.id.yellowPenButton);
    }

    /**
     * Selection scene: after the buttons are wired, any pending colour kill is committed and a new
     * one is started with the selection hint. For a photo with a source that is not yet saved,
     * only the yellow and undo buttons stay enabled, so an area must be picked first.
     */
    private void showYellowMarkerBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);
        clickHandler = new YellowMarkerClickListener();
        buttonClickListener = clickHandler;

        addBottomBarButton(R.id.undoButton, "undo", null, R.drawable.undo, toolbarClickListener);
        addBottomBarButton(R.id.penButton, "red marker", Strings.translate("Erase"), R.drawable.ic_red_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.eraserButton, "blue marker", Strings.translate("Recover"), R.drawable.ic_blue_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.yellowPenButton, "yellow marker", Strings.translate(Strings.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, buttonClickListener);
        addBottomBarButton(R.id.previewButton, "preview", Strings.translate("Preview"), R.drawable.ic_preview, toolbarClickListener);
        buttonHolder.selectButtons(R.id.yellowPenButton);

        // stopColorKill detaches the callback, so startEditing has to follow it, because it
        // reattaches the callback through showSelectStep.
        stopColorKill();
        startEditing();
        updateToolbarTitle();
        if (getPhotoData().hasSource() && !getPhotoData().isSaved()) {
            setBottomBarEnabled(false);
            setButtonEnabled(R.id.yellowPenButton, true);
            setButtonEnabled(R.id.undoButton, true);
        }
    }

    private void startEditing() {
        showSelectStep();
        drawingView.startColorKillPixel();
    }

    /**
     * Moves the result mask and photo from DrawingView into the shared photo data, and returns
     * quietly if the view was recycled. The old mask is recycled only while the view holds a
     * photo, and afterwards the view's result mask is set to null so it stops referring to the
     * bitmap.
     */
    private void storeMask() {
        Logger.log("EditorFragment", "storeMask");
        if (drawingView == null) return;
        if (drawingView.hasPhoto()) {
            if (getDataHolder().getPhotoData().maskBitmap != null) {
                getDataHolder().getPhotoData().recycleMask();
            }
        }
        getDataHolder().getPhotoData().maskBitmap = drawingView.getResultMask();
        getDataHolder().getPhotoData().photoBitmap = drawingView.getPhoto();
        drawingView.setResultMask(null);
    }

    private void attachColorKillCallback() {
        drawingView.setColorKillerUiCallback(colorKillCallback);
    }

    private void updateMagicWandButton() {
        // Mode 1 highlights the wand button; every other mode removes the highlight.
        if (drawingView.getColorKillerMode() == 1) {
            buttonHolder.selectButtons(R.id.magicWandMode);
        } else {
            buttonHolder.deselectButtons(R.id.magicWandMode);
        }
    }

    private void translateMenuTitles(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String caption = Strings.translate(item.getTitle().toString());
            item.setTitle(caption);
        }
    }

    /**
     * The old buttons are removed before the new layout is inflated, and a new ButtonHolder
     * replaces the old one along with its selection list.
     */
    private void inflateBottomBar(int resId, LayoutInflater inflater) {
        bottomBar.removeAllViews();
        inflater.inflate(resId, bottomBar, true);
        buttonHolder = new ButtonHolder(bottomBar);
    }

    private void showRecoverHint() {
        showPermanentHint(toastContainer, Strings.translate("Use Blue marker to recover."));
    }

    private void showGoodJobToast() {
        showTimedHint(toastContainer, Strings.translate("Good job."), TimeUnit.SECONDS.toMillis(3));
    }

    /**
     * The callback is detached before any pending mask is committed; the view then returns to
     * simple editing and the hint is hidden.
     */
    private void stopColorKill() {
        drawingView.setColorKillerUiCallback(null);
        if (drawingView.hasColorKillMask()) {
            drawingView.commitColorKill();
        }
        drawingView.resetToSimpleEdit();
        hideHint();
    }

    /**
     * Logs debugInfo before forwarding, so every bottom-bar click is traced with its label.
     */
    private static void dispatchButtonClick(String debugInfo, View.OnClickListener listener, View v) {
        Logger.log("EditorFragment", "onClick: %s", debugInfo);
        listener.onClick(v);
    }

    /**
     * Touch is turned off first so that no new stroke can start while the mask is committed,
     * stored and saved; onResume turns it back on.
     */
    private void finishEditing() {
        drawingView.setTouchEnabled(false);
        stopColorKill();
        storeMask();
        checkPermissionAndSave(true);
    }

    /**
     * The flags are checked in order. Example: with yellowAreaSelected true and redMarkerDrawn
     * false, errorStr becomes the erase message and the dialog shows it, and nothing is stored.
     * Only when both flags are true is the mask committed and stored and the sky editor opened.
     */
    private void continueToSkyEditor() {
        String errorStr = null;
        if (!yellowAreaSelected) {
            errorStr = Strings.translate("Tap the sky to select a portion of it");
        } else if (!redMarkerDrawn) {
            errorStr = Strings.translate("Erase the sky - draw with Red marker over Yellow areas");
        }

        if (!TextUtils.isEmpty(errorStr)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errorStr);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", (dialog, which) -> dismissDialog(dialog, which));
            builder.show();
            return;
        }
        stopColorKill();
        storeMask();
        getViewModel().openEditor(EditorType.SKY_EDITOR);
    }

    /**
     * The callback is reattached here because callers such as showYellowMarkerBar have just
     * removed it through stopColorKill.
     */
    private void showSelectStep() {
        attachColorKillCallback();
        showPermanentHint(toastContainer,
                Strings.format("Step {0}.", "1") + " " + Strings.translate("Tap the sky to select a portion of it"));
    }

    /**
     * Switches between modes 1 and 2; any other current value becomes 1.
     */
    private void toggleColorKillerMode() {
        int newMode = drawingView.getColorKillerMode() == 1 ? 2 : 1;
        drawingView.setColorKillerMode(newMode);
        updateMagicWandButton();
    }

    /**
     * Precondition: the fragment list is not empty and its last entry is either this editor or a
     * ValdeRoPreviewFragment. A preview found there receives a newly rendered photo, and the
     * back-stack listener is added so the title is refreshed on return.
     */
    private void restorePreview() {
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        Fragment fragment = fragments.get(fragments.size() - 1);
        if (fragment instanceof EditorFragment) return;

        Logger.log("EditorFragment", "restorePreview: restoring ...");
        ValdeRoPreviewFragment previewFragment = (ValdeRoPreviewFragment) fragment;
        previewFragment.onPreviewReady(drawingView.renderRotatedPhoto());

        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    private void clearMask() {
        drawingView.resetEditor();
        updateToolbarTitle();
    }

    /**
     * An id missing from the current bar is skipped.
     */
    private void setButtonEnabled(int buttonId, boolean enabled) {
        BottomBarButton button;
        button = (BottomBarButton)bottomBar.findViewById(buttonId);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Only direct children that are BottomBarButtons are changed.
     */
    private void setBottomBarEnabled(boolean enabled) {
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            View child = bottomBar.getChildAt(i);
            if (child instanceof BottomBarButton) {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Precondition: id must name a BottomBarButton in the bar that was just inflated. A null
     * caption is passed for undo. The listener is wrapped so every click is logged through
     * dispatchButtonClick.
     */
    private void addBottomBarButton(int id, String debugString, String caption, int bitmapId, View.OnClickListener clickListener) {
        BottomBarButton button;
        button = (BottomBarButton)bottomBar.findViewById(id);
        button.setCaption(caption);
        button.setButtonDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getActivity(), bitmapId));
        button.setOnClickListener(v -> dispatchButtonClick(debugString, clickListener, v));
    }

    /**
     * Selection and results scenes use the yellow-marker menu; otherwise an auto-masked photo gets
     * the main menu, a photo with a source gets the forward menu, and any other photo gets the
     * main menu. invalidateOptionsMenu makes onCreateOptionsMenu inflate the new id.
     */
    private void updateMenuForState(PhotoData photo) {
        if (sceneId == PHOTO_SELECT || sceneId == PHOTO_RESULTS) {
            menuResId = R.menu.sky_eraser_yellow_marker_menu;
        } else {
            if (photo.sourcePhoto != null && photo.sourcePhoto.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
                menuResId = R.menu.sky_eraser_main_menu;
            } else if (photo.hasSource()) {
                menuResId = R.menu.sky_eraser_forward;
            } else {
                menuResId = R.menu.sky_eraser_main_menu;
            }
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Both buttons go to dialogListener, and the dialog cannot be cancelled, so the user has to
     * pick one.
     */
    protected void showBackWarning() {
        Logger.log("EditorFragment", "showBackWarning");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(Strings.translate("Warning"));
        builder.setMessage(Strings.translate("Your changes will be lost"));
        builder.setPositiveButton("OK", dialogListener);
        builder.setNegativeButton(Strings.translate("Cancel"), dialogListener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void hideProgressAfterUpdate() {
        super.hideProgressAfterUpdate();

        // The view model is told the editor is shown only after the base class has finished hiding
        // the progress.
        getViewModel().onEditorShown();
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photo) {
        // The menu is chosen before setScene(PHOTO_SELECT) below, so it reflects the scene that
        // was current before this load.
        updateMenuForState(photo);

        int maskMargin = DisplayUtils.dpToPx(getContext(), 5);
        if (drawingView == null) return;
        drawingView.setMargins(maskMargin, maskMargin, maskMargin, maskMargin);
        drawingView.setPhotoRotation(photo.landscapeInfo.getManifest().getDefaultView().getRotation());
        drawingView.setPhoto(photo.photoBitmap, photo.maskBitmap);
        // Read before recycleMask, so it records whether a mask came with the loaded photo data.
        boolean hasMask = photo.maskBitmap != null;
        photo.recycleMask();
        drawingView.setTouchEnabled(true);
        setScene(PHOTO_SELECT);
        if (photo.sourcePhoto != null && photo.sourcePhoto.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
            // The next button follows the same three cases as onClick: "Finish" saves directly,
            // while "Next" goes through the flag check in continueToSkyEditor.
            nextButton.setText(Strings.translate("Finish"));
        } else if (photo.hasSource()) {
            nextButton.setText(Strings.translate("Next"));
            // A mask the photo came with (the server's) counts as the sky selected and erased.
            if (hasMask) {
                yellowAreaSelected = true;
                redMarkerDrawn = true;
            }
        } else {
            nextButton.setText(Strings.translate("Finish"));
        }
        nextButton.setVisibility(View.VISIBLE);

        // Any preview on top gets its bitmap only after the new photo has been set in DrawingView.
        restorePreview();
        super.onPhotoDataLoaded(photo);
    }

    @Override
    public void recycle() {
        Logger.log("EditorFragment", "recycle");
        drawingView.recycle();
        drawingView = null;
        sceneId = -1;
    }

    @Override
    protected String getToolbarTitle() {
        return Strings.translate("Erase the sky");
    }

    @Override
    public void onEdit() {
        drawingView.setOnEditEventListener(null);
    }

    @Override
    public boolean isNewLandscape() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            PhotoData photo = getPhotoData();
            if (photo == null) return;
            if (photo.sourcePhoto != null && photo.sourcePhoto.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()) {
                finishEditing();
            } else if (photo.hasSource()) {
                continueToSkyEditor();
            } else {
                finishEditing();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated until updateMenuForState has picked a resource.
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu);
            translateMenuTitles(menu);
            showOpenMenuItem(menu);
        }
    }

    /**
     * Only in the sample app is the open item made visible; otherwise the menu stays as its
     * resource defines it.
     */
    private void showOpenMenuItem(Menu menu) {
        if (!SampleAppChecker.isSampleApp(getActivity())) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.open) {
                item.setVisible(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        toastContainer = (ViewGroup) rootView.findViewById(R.id.toast_section);

        if (savedInstanceState != null) {
            yellowAreaSelected = savedInstanceState.getBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
            redMarkerDrawn = savedInstanceState.getBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
        }

        this.rootView = rootView;
        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        drawingView = (DrawingView) rootView.findViewById(R.id.drawing);
        drawingView.setContext(getActivity());
        drawingView.setBrushType(RED_PEN);

        bottomBar = (ViewGroup) rootView.findViewById(R.id.sky_eraser_bottom_bar);

        attachColorKillCallback();

        // Measuring with zero specs, which means unspecified in both directions, gives the bar a
        // size before layout.
        bottomBar.measure(0, 0);

        nextButton = (Button) rootView.findViewById(R.id.button);
        nextButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);

        if (drawingView != null && drawingView.getResultMask() != null) {
            stopColorKill();
            storeMask();
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            continueToSkyEditor();
            return true;
        } else if (item.getItemId() == R.id.accept) {
            stopColorKill();
            finishEditing();
            return true;
        } else if (item.getItemId() == R.id.properties) {
            stopColorKill();
            storeMask();
            ValdeRoFragmentNavigator.showOptionsFragment(getFragmentManager(), true);
            return true;
        } else if (item.getItemId() == R.id.open) {
            stopColorKill();
            Activity a = getActivity();
            ValdeRoFragmentNavigator.popToFirstFragment(getActivity().getSupportFragmentManager());
            Intent i = new Intent(a, ValdeRoActivity.class);
            i.setAction("action_open_any");
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            a.startActivity(i);
            return true;
        } else {
            stopColorKill();
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getPhotoData() != null && drawingView.hasPhoto()) {
            drawingView.setTouchEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreateView.
        outState.putBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
        outState.putBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The event is logged only when the hosting activity has analytics enabled.
        if (getValdeRoActivity().analyticsEnabled) {
            Analytics.logEvent("dse_editor", null);
        }
    }

    /**
     * Handles the back-warning dialog: Cancel only closes it, while OK resets the drawing changes
     * and pops the back stack when the fragment still has a manager. Any other button code is only
     * logged.
     */
    private class WarningDialogListener implements AlertDialog.OnClickListener {
        private final ValdeRoBaseFragment fragment;

        public WarningDialogListener(ValdeRoBaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int button) {
            Logger.log("WarningDialog", "button press %d", button);

            switch (button) {
                case AlertDialog.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
                case AlertDialog.BUTTON_POSITIVE:
                    FragmentManager fm = fragment.getFragmentManager();
                    if (fm != null) {
                        drawingView.resetChanges();
                        fm.popBackStack();
                    }
                    dialog.dismiss();
                    break;
                default:
                    Log.d(LOG_TAG, "Unsupported dialog button type: " + button);
                    break;
            }
        }
    }
}
