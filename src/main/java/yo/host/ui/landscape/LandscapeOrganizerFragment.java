package yo.host.ui.landscape;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity2.ActivityResultController;
import app.activity2.PermissionCallback;
import app.activity2.PermissionKind;
import app.activity2.RestoreReason;
import ads.AdsHolder;
import ads.NativeBannerController;
import app.activity.BaseFragment;
import app.camera.CameraPhotos;
import app.camera.ShowcaseHelper;
import card.CurrentLandscapeFragment;
import card.LandscapeCardListener;
import app.params.LandscapeOrganizerParams;
import app.callback2.ActionCallback;
import app.callback2.EmptyCategoryViewHolder;
import app.callback2.CreateLandscapeViewHolder;
import app.callback2.ImageRequestListener;
import app.landscape.ui2.LandscapeCategoryViewHolder;
import app.callback2.PanelController;
import app.callback2.ProgressListener;
import app.callback2.RandomLandscapeCategoryViewHolder;
import codes.ResultCodes;
import collections.CollectionUtils;
import platform.FeatureFlags;
import app.core2.Config;
import app.core2.CrashReporter;
import app.util2.PropertyBag;
import dialog.CreateLandscapeDialog;
import selection.SelectionDialogs;
import app.store.UnlockDialog;
import diff.CategoryDiffCallback;
import app.widget.style.Layer;
import app.state3.CodedResult;
import app.landscape.ui2.BackButtonClickListener;
import app.landscape.ui2.ActionModeCallback;
import app.landscape.ui2.BaseViewHolder;
import app.landscape.ui2.LandscapeItemViewHolder;
import app.landscape.ui2.CurrentLandscapeCategoryViewHolder;
import holders.LandscapeStubViewHolder;
import app.callback2.LandscapeViewHolder;
import app.landscape.ui2.ActionModeStateUiController;
import app.organizer.CurrentLandscapeSectionState;
import app.landscape.MenuItem2;
import intent.IntentHelper;
import app.landscape.LandscapeOrganizerController;
import popup.PopupMenuAdapter;
import popup.PopupMenuDialogs;
import i18n.Strings;
import items.ActionsHolder;
import app.util.UnitValue;
import coverimage.CoverLayout;
import app.cover.FooterAdapter;
import app.cover.ShareController;
import log.Logger;
import app.device.DeviceQuirks;
import app.landscape4.LandscapeMigrationController;
import app.organizer.ActionModeState;
import app.organizer.CategoryViewItem;
import organizer.CreateLandscapeState;
import app.organizer.LandscapeCategoryState;
import app.organizer.LandscapeItemState;
import app.organizer.LandscapeOrganizerViewModel;
import app.organizer.LandscapeViewItem;
import app.organizer.ScrollToItemRequest;
import organizer.ShowDialogEvent;
import organizer.UnlockDialogState;
import app.permission.PermissionUiController;
import app.permission.StoragePermissionWizard;
import app.state3.ResultSnapshot;
import app.state2.AppServices;
import app.state2.StorageSettings;
import app.sharing.ShareIntentsKt;
import app.state3.AlertInfo;
import app.state3.CodedTitle;
import app.state3.MessageInfo;
import app.state3.PermissionRequest;
import state.ProgressInfo;
import app.state3.RequestStatus;
import app.state3.ResultBuilder;
import app.state3.TriState;
import app.landscape.migrate.MoveLandscapesToPermittedStorageTask;
import app.util3.ScreenSize;
import app.util3.Utils;
import app.image.ImageViewThumbnailLoader;
import app.image.LandscapeThumbnailLoader;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import app.util4.BooleanUtils;
import app.util4.DeviceUtils;
import app.util4.DisplayUtils;
import app.util4.DrawableUtils;
import utils.EdgeToEdge;
import app.util4.IntentUtils;
import app.util4.MapBundleKt;
import ui.ViewUtils;
import app.display.WindowFlagsKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Point2;

import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.host.ui.landscape.view.CategoryActionsView;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi;

public class LandscapeOrganizerFragment extends BaseFragment {
    /**
     * Serves as the log tag and is also passed to setFragmentName in the constructor.
     */
    private static final String TAG = "LandscapeOrganizerFragment";

    /**
     * Replaced with a new controller for request code 15 on each storage wizard run;
     * onActivityResult offers every result to it first and stops there when it reports the result
     * as handled.
     */
    private ActivityResultController activityResultHandler;
    /**
     * Built in doCreateView with default callbacks for request codes 123 and 124, and cleared and
     * nulled in doDestroy; after that, onRequestPermissionsResult ignores incoming results.
     */
    private PermissionUiController permissionsManager;
    /**
     * The storage wizard from the latest startLandscapeSelection call; its outcome reaches
     * onPermissionResult.
     */
    private StoragePermissionWizard permissionHelper;

    private View rootView;
    private View contentSection;
    /**
     * Obtained in doCreateView and set to null in doDestroy; callbacks that can still arrive
     * afterwards, such as updateItems and onHiddenChanged, check it for null.
     */
    private LandscapeOrganizerViewModel viewModel;

    /**
     * Loads square thumbnails of thumbnailSize pixels; disposed and set to null in onDestroyView.
     */
    private ImageViewThumbnailLoader thumbnailAdapter;

    /**
     * Set once scrollToItem has either scrolled an inner list or decided no scroll is needed;
     * while it is true, CategoryViewHolder.bindItem stops replaying lastScrollState.
     */
    private boolean scrollPending;
    private RecyclerView categoriesList;
    /**
     * Added to concatAdapter before the footer, so its positions are the same as categoriesList
     * positions; this is why its indexes can be passed straight to layoutManager and
     * notifyItemChanged.
     */
    private LandscapeListAdapter categoryAdapter;
    /**
     * Holds the dialog built by showUnlockDialog; onSaveProgressChanged dismisses and clears it
     * for a non-cancelable state, and the dialog's dismiss callback clears it too.
     */
    private AlertDialog progressDialog;
    private ProgressView progressView;
    /**
     * Key icon tinted once in doCreateView and handed to every landscape view holder as its lock
     * icon.
     */
    private Drawable lockIconDrawable;

    private Toolbar toolbar;
    private NativeBannerController nativeBannerController;
    /**
     * Created in onCreate, so onCreate has to run before doCreateView, which sets its callback,
     * and before doDestroy, which clears it.
     */
    private ActionModeStateUiController toolbarHelper;
    /**
     * Set in doCreateView from CoverLayout.getColumnCount and then used as a pixel size: the width
     * and height of each thumbnail, the width of each landscape item, and an offset in several
     * scroll calculations.
     */
    private int thumbnailSize;
    private Drawable moreIconDrawable;
    /**
     * Reacts to create-landscape state changes by finding the "create_landscape" row in the view
     * model's categories. When the state has started, the outer list scrolls that row to
     * thumbnailSize pixels below its top edge; the row is rebound in either case. A null state, a
     * null category list or a missing row ends the handler with no change. Registered in
     * doCreateView and removed in doDestroy.
     */
    private EventListener<CreateLandscapeState> viewModelListener = new EventListener<CreateLandscapeState>() {
        @Override
        public void onEvent(CreateLandscapeState renderer) {
            if (renderer == null) return;
            List categories = (List) viewModel.getCreateLandscapeStateCategories();
            if (categories == null) return;
            // A negative result means no row matched; the check below leaves the screen untouched
            // in that case.
            int index = CollectionUtils.indexOf(categories, new CollectionUtils.Predicate<CategoryViewItem>() {
                @Override
                protected boolean test() {
                    return "create_landscape".equals(((CategoryViewItem) item).id);
                }
            });
            if (index < 0) return;
            if (renderer.started) {
                // With thumbnailSize 200, the create row's top edge lands 200 pixels below the top
                // of the list.
                layoutManager.scrollToPositionWithOffset(index, thumbnailSize);
            }
            categoryAdapter.notifyItemChanged(index);
        }
    };
    /**
     * Shared by every inner category list, so item views scrolled out of one category can be
     * reused by another instead of being inflated again.
     */
    private final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Maps a category id to the inner RecyclerView currently bound for it.
     * CategoryViewHolder.bindItem fills and remaps it, and onCategoryStateChanged drops an entry
     * for a selected category state. Item updates, thumbnail readiness and item scrolls look lists
     * up here, and a missing entry means that category's row is not bound, so the update is
     * skipped.
     */
    private final Map<String, RecyclerView> categoryRecyclerViews = new HashMap<>();
    /**
     * Views whose enabling waits for the next onResume; filled through the actions view's
     * pendingAction and cleared in onResume and onDestroyView.
     */
    private List<View> pendingEnableViews = new ArrayList<>();
    private LinearLayoutManager layoutManager;

    private MaterialShowcaseView showcaseView;
    private ShareController shareHelper;
    private Uri photoFileUri;

    /**
     * The latest item scroll request, kept so that a category row bound later can replay it in
     * bindItem.
     */
    private ScrollToItemRequest lastScrollState;
    /**
     * True from the launch of the card activity until the next onResume or hide; while it is set,
     * onStart skips rebinding banner rows and onStop skips stopping ad tracking.
     */
    private boolean returningFromCard;
    private ConcatAdapter concatAdapter;
    /**
     * Created lazily by getItemEventListener and shared by all landscape and banner view holders.
     */
    private ImageRequestListener imageRequestListener;

    /**
     * Banner view holders keyed by the outer adapter position at which each was last bound.
     */
    private SparseArray<EmptyCategoryViewHolder> bannerHolders = new SparseArray<>();
    /**
     * Passed to each CategoryActionsView when it is bound, so that the start and finish of a
     * category action reach the view model.
     */
    private final ActionCallback actionCallback = new ActionCallback() {
        @Override
        public void onStart() {
            viewModel.onStartAction();
        }

        @Override
        public void onFinish() {
            viewModel.onFinishAction();
        }
    };

    /**
     * Given to the random category row; each progress callback is forwarded to the view model as
     * an item click with the same index and item.
     */
    private final ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(int index, LandscapeViewItem item) {
            viewModel.onItemClick(index, item);
        }
    };

    /**
     * Links the create-landscape row to the view model and to the showcase overlay. attachView
     * shows a showcase only when none is on screen, and the showcase's dismiss callback hides the
     * view model's dialog and clears the field so that a later attachView can show one again. show
     * hides an open showcase, while hide, pause and resume forward to the view model's panel-hide,
     * browse-for-photo and create-from-photo handlers.
     */
    private final PanelController panelController = new PanelController() {
        @Override
        public void attachView(View content) {
            // Prevents a second showcase from stacking on top of one that is already showing.
            if (showcaseView != null) return;
            showcaseView = ShowcaseHelper.showShowcase(requireActivity(), content, () -> { dismissShowcase(); return kotlin.Unit.INSTANCE; });
            showcaseView.show(requireActivity());
        }

        @Override
        public void show() {
            if (showcaseView != null) {
                showcaseView.hide();
            }
        }

        @Override
        public void hide() {
            viewModel.onPanelHide();
        }

        @Override
        public CreateLandscapeState getRenderer() {
            // Returns the current value of the create-landscape state, which may be null before
            // the view model sets it.
            return (CreateLandscapeState) viewModel.getCreateLandscapeState().getValue();
        }

        @Override
        public void pause() {
            viewModel.onBrowseForPhotoClick();
        }

        // Checks viewModel for null because the showcase can be dismissed after doDestroy has
        // cleared it.
        private UnitValue dismissShowcase() {
            if (viewModel != null) {
                viewModel.hideDialog();
            }
            showcaseView = null;
            return null;
        }

        @Override
        public void resume() {
            viewModel.onCreateFromPhotoClick();
        }
    };

    /**
     * Receives actions from the current-landscape card fragment. Action 16 on a local or
     * content-URL landscape opens it through IntentHelper with request code 17 and returns at
     * once. For any other landscape it shares asynchronously through shareHelper, and action 2
     * opens the surprise menu. Every path except the local action-16 one then passes the action to
     * onOpenCameraClick.
     */
    private final LandscapeCardListener cardResultListener = new LandscapeCardListener() {
        @Override
        public void onCardAction(int action) {
            LandscapeViewItem request = viewModel.currentLandscapeState.getValue().getItem();
            Objects.requireNonNull(request);
            // The landscape counts as local when its id is either a local id or a content URL, and
            // in that case it has to be present in LandscapeInfoCollection.
            if (action == 16) {
                boolean isLocal = LandscapeInfo.isLocal(request.landscapeId) || LandscapeInfo.isContentUrl(request.landscapeId);
                if (isLocal) {
                    LandscapeInfo info = LandscapeInfoCollection.get(request.landscapeId);
                    Objects.requireNonNull(info);
                    Intent intent = IntentHelper.INSTANCE.createIntent(requireActivity(), Uri.parse(info.getId()), new Bundle());
                    startActivityForResult(intent, 17);
                    return;
                } else {
                    // The callbacks are set again before each shareAsync: the busy flag drives the
                    // progress view, a message is shown as a toast, and a ready intent is started
                    // with request code 17.
                    shareHelper.setBusyCallback(b -> { onSuccess(b); return kotlin.Unit.INSTANCE; });
                    shareHelper.setUrlCallback(s -> { onFailure(s); return kotlin.Unit.INSTANCE; });
                    shareHelper.setIntentCallback(i -> { onIntent(i); return kotlin.Unit.INSTANCE; });
                    shareHelper.shareAsync(request);
                }
            } else if (action == 2) {
                showSurpriseMenu();
            }
            // Reached for every action other than local action 16, including action 16 after an
            // asynchronous share has started.
            viewModel.onOpenCameraClick(action);
        }

        private UnitValue onSuccess(Boolean b) {
            showProgress(new ProgressInfo(b.booleanValue()));
            return null;
        }

        private UnitValue onFailure(String s) {
            // A null message falls back to the localized "Error" text; passing false as the second
            // argument makes showToast use a duration value of 0, which Toast treats as
            // LENGTH_SHORT.
            showToast(new MessageInfo(s == null ? Strings.get("Error") : s, false));
            return null;
        }

        private UnitValue onIntent(Intent intent) {
            startActivityForResult(intent, 17);
            return null;
        }

        @Override
        public void onCancel() {
            viewModel.onCardCancel();
        }
    };
    /**
     * Moves landscapes when the storage policy requires it; its callbacks are set in onViewCreated
     * and any running move is cancelled in onDestroyView.
     */
    private LandscapeMigrationController migrationController = new LandscapeMigrationController();

    static {
        // Runs once when the class loads and lets AppCompat inflate vector drawables from
        // resources for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public LandscapeOrganizerFragment() {
        setFragmentName(TAG);
    }

    /** Run by onAttach with this fragment, so the host can bind once the fragment is attached. */
    public final List<androidx.core.util.Consumer<Fragment>> attachedCallbacks = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs each registered callback in list order after the superclass attach, and runs them
        // again on every later attach.
        for (androidx.core.util.Consumer<Fragment> callback : attachedCallbacks) callback.accept(this);
    }

    /**
     * Pads both the toolbar spacer and the categories container at the top by the union of the
     * status bar and display cutout insets, so a 32 px cutout beside a 24 px status bar gives 32
     * px. The spacer also takes the brand color. Other padding sides are kept as they were.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets statusInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
        View v = rootView.findViewById(R.id.toolbar_top_spacing);
        v.setPadding(v.getPaddingLeft(), statusInsets.top, v.getPaddingRight(), v.getPaddingBottom());
        v.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.yobrand));
        v = rootView.findViewById(R.id.landscape_categories_fragment);
        v.setPadding(v.getPaddingLeft(), statusInsets.top, v.getPaddingRight(), v.getPaddingBottom());
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsetsCompat;
    }

    private void onPhotoDialogConfirmed(Integer requestCode, DialogInterface dialog, int which) {
        // Opens this app's system details screen using the request code bound by the rationale
        // dialog, which is 18 when called from the storage permission callback.
        startActivityForResult(DeviceUtils.getAppDetailsIntent(requireActivity()), requestCode.intValue());
    }

    /**
     * The popup items were built from this same list in the same order, so the chosen position
     * indexes the matching surprise item, whose id is passed to the view model.
     */
    private UnitValue onSurpriseItemSelected(List list, Integer position) {
        String id = ((LandscapeSurpriseMenuItem) list.get(position)).id;
        viewModel.openSurprise(id);
        return null;
    }

    /**
     * Launches the activity that a view-model request asks for, chosen by its code: 2 camera, 3
     * photo picker, 4 document import, 6 share, 7 landscape editor, 9 photo editor, 10 opening a
     * URI, 11 to 13 speech recognition, and 16 the card activity. Any other code launches nothing.
     */
    private void handleCardAction(ResultSnapshot e) {
        int code = e.code;
        // Each launcher uses the snapshot's code as its request code, so the result comes back to
        // onActivityResult under the same number.
        switch (code) {
            case 2:
                startImageCapture(e);
                break;
            case 3:
                startPhotoPicker(code);
                break;
            case 4:
                startLandscapeImport(e);
                break;
            case 6:
                startLandscapeShare(e);
                break;
            case 7:
                startLandscapeEditor(e);
                break;
            case 9:
                startPhotoEditor(e);
                break;
            case 10:
                WindowFlagsKt.openUri(requireActivity(), Uri.parse(e.uri));
                break;
            case 11:
            case 12:
            case 13:
                startActivityForRequest(code);
                break;
            case 16:
                startCardActivity(e);
                break;
        }
        // Runs after the switch for every code, including those that launched nothing or returned
        // early inside a launcher.
        viewModel.onActivityResult(e);
    }

    /**
     * Copies the view model's latest category list into the outer adapter and rebinds every row;
     * used when the view model reports that categories have loaded.
     */
    private void refreshCategories() {
        categoryAdapter.updateItems();
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Handles three kinds of category state. A loaded category has its row rebound, and when it
     * carries a selected index the item scroll is posted. A selected state triggers a full rebind
     * and drops the category's inner list from categoryRecyclerViews. Any other state updates the
     * bound inner list in place with the fresh CategoryViewItem and scrolls to its first selected
     * item.
     */
    private void onCategoryStateChanged(LandscapeCategoryState state) {
        if (state.loaded) {
            Logger.info(TAG, "onCategoryStateChanged: updating %s category view", state.categoryId);

            // The row index is looked up in the adapter's list as it stands before updateItems
            // refreshes it.
            int index = categoryAdapter.indexOfCategory(state.categoryId);
            categoryAdapter.updateItems();
            categoryAdapter.notifyItemChanged(index);
            if (state.selectedIndex != -1) {
                // Posting defers the scroll until after the layout pass that the rebind above
                // schedules, when the inner list can be measured.
                categoriesList.post(() -> scrollToSelectedItem(index, state));
            }
            return;
        }

        // Every row is rebound instead of a single one, because this case changes the list
        // structure, not just one row.
        if (state.selected) {
            Logger.info(TAG, "onCategoryStateChanged: removing category %s", state.categoryId);
            categoryAdapter.updateItems();
            categoryAdapter.notifyDataSetChanged();
            categoryRecyclerViews.remove(state.categoryId);

            return;
        }

        // Stops when no inner list is bound for this category, for example when its row is off
        // screen and recycled.
        RecyclerView rv = categoryRecyclerViews.get(state.categoryId);
        if (rv == null) return;

        RecyclerView.Adapter listAdapter = rv.getAdapter();
        Objects.requireNonNull(listAdapter);
        LandscapeCategoryAdapter adapter = (LandscapeCategoryAdapter) listAdapter;
        // Reads the view model's live list instead of the adapter's copy, so the inner list
        // receives the newest category object.
        List categories = (List) viewModel.getCategories().getValue();
        if (categories == null) {
            Logger.error(TAG, "onCategoryStateChanged: categories NOT loaded");
            Logger.trace("categories NOT loaded");
            return;
        }
        // The index found here is a position in the view model list, which is then used as the
        // outer row index for scrollToItem.
        int index = CollectionUtils.indexOf(categories, new CollectionUtils.Predicate<CategoryViewItem>() {
            @Override
            protected boolean test() {
                return ((CategoryViewItem) item).id.equals(state.categoryId);
            }
        });
        CategoryViewItem category = (CategoryViewItem) categories.get(index);
        if (category == null) {
            Logger.error(TAG, "onCategoryStateChanged: category NOT found");
            Logger.trace("category NOT found");
            return;
        }

        adapter.setCategory(category);

        // Only the first selected item matters; when no item is selected, no scroll happens.
        int selectedIndex = CollectionUtils.indexOf(category.items, new CollectionUtils.Predicate<LandscapeViewItem>() {
            @Override
            protected boolean test() {
                return ((LandscapeViewItem) item).selected;
            }
        });
        if (selectedIndex == -1) return;

        scrollToItem(index, selectedIndex);
    }

    /**
     * Only cancelable alerts are supported; a non-cancelable one throws IllegalArgumentException
     * before any dialog is created. The dialog is shown on the child fragment manager under the
     * tag "create_landscape_dialog".
     */
    private void showCreateLandscapeDialog(AlertInfo d) {
        if (!d.cancelable) {
            throw new IllegalArgumentException("Not supported");
        }
        new CreateLandscapeDialog().show(getChildFragmentManager(), "create_landscape_dialog");
    }

    /**
     * Shows or removes the current-landscape card inside its container on the child fragment
     * manager.
     */
    private void showCurrentLandscapeSection(Boolean isAdded) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.current_landscape_section);
        // replace swaps in a fresh card fragment, already wired to cardResultListener, even when
        // one is already present, so repeated true values never stack fragments; false removes
        // whatever fragment is in the container.
        if (isAdded) {
            CurrentLandscapeFragment landscapeFragment = new CurrentLandscapeFragment();
            landscapeFragment.setCardListener(cardResultListener);
            getChildFragmentManager().beginTransaction().replace(R.id.current_landscape_section, landscapeFragment).commit();
        } else if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Ignores null, and shows a delete confirmation only for cancelable info. Yes confirms the
     * deletion in the view model, while No and cancel just close the dialog.
     */
    private void showConfirmDialog(AlertInfo info) {
        if (info == null) {
            return;
        }

        // Non-cancelable info produces no dialog at all.
        if (info.cancelable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(info.message);
            builder.setPositiveButton(Strings.get("Yes"), this::onConfirmYes);
            builder.setNegativeButton(Strings.get("No"), LandscapeOrganizerFragment::onNegativeNoop);
            AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(LandscapeOrganizerFragment::onCancelNoop);
            dialog.show();
        }
    }

    /**
     * Stores the request for replay by rows bound later, then applies it: at once for a new
     * request, or after the current layout pass for a repeated one.
     */
    private void onItemScrollStateChanged(ScrollToItemRequest request) {
        Logger.info(TAG, "onItemScrollStateChanged: state=%s", request);

        lastScrollState = request;
        Runnable scrollRunnable = () -> applyScrollRequest(request);
        // A request that is not new is posted, so it runs after any pending layout has placed the
        // rows it needs.
        if (request.isNew) {
            scrollRunnable.run();
        }
        else {
            categoriesList.post(scrollRunnable);
        }
    }

    /**
     * Applies one item's change. The random category's row, which never registers an inner list,
     * is rebound as a whole; any other category's inner list is told about the change or removal
     * at the item's position. When both updated and removed are set, updated wins.
     */
    private void onItemStateChanged(LandscapeItemState state) {
        Logger.info(TAG, "onItemStateChanged: cat=%s, post=%d, selected=%b, updated=%b, removed=%b",
                state.getCategoryId(),
                state.position,
                ((LandscapeViewItem) state.item).selected,
                state.updated,
                state.removed);

        // The random row uses its own holder type, which bindItem never registers in
        // categoryRecyclerViews, so the whole outer row is refreshed instead.
        if (state.getCategoryId().equals("random")) {
            int index = CollectionUtils.indexOf((List) viewModel.getCategories().getValue(),
                    new CollectionUtils.Predicate<CategoryViewItem>() {
                        @Override
                        protected boolean test() {
                            return ((CategoryViewItem) item).id.equals("random");
                        }
                    });
            categoryAdapter.notifyItemChanged(index);
            return;
        }

        // A missing list only logs a warning; the view model's state still applies when the row is
        // next bound.
        RecyclerView rv = categoryRecyclerViews.get(state.getCategoryId());
        String message = String.format("onItemStateChanged: no list for category %s", state.getCategoryId());
        if (rv == null) {
            Logger.warn(TAG, message);
            return;
        }

        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        Objects.requireNonNull(adapter);
        if (state.updated) {
            adapter.notifyItemChanged(state.position);
        }
        else if (state.removed) {
            // Clears the item's entries in ActionsHolder before the removal animation so no
            // actions linger for a removed item.
            ActionsHolder.clear(state.item);
            adapter.notifyItemRemoved(state.position);
        }
    }

    /**
     * Builds the dialog titles from the options in order, so the index the user picks is the
     * option index that onItemSelectedDialog forwards. The options array has to be non-null.
     */
    private void showSelectionDialog(AlertInfo info) {
        CodedTitle[] options = info.options;
        Objects.requireNonNull(options);
        CharSequence[] titles = new CharSequence[options.length];
        for (int i = 0; i < options.length; i++) titles[i] = options[i].title;
        SelectionDialogs.INSTANCE.create(requireActivity(), titles, index -> {
            onItemSelectedDialog(index);
            return kotlin.Unit.INSTANCE;
        }).show();
    }

    /**
     * Calls the consumer with the index of every category whose id is "banner", in list order, and
     * does nothing while categories are not loaded; the indexes come from the view model's list,
     * which the outer adapter copies.
     */
    private void forEachBannerPosition(ItemConsumer<Integer> consumer) {
        if (viewModel.getCategories().getValue() == null) return;
        List<CategoryViewItem> categories = (List) viewModel.getCategories().getValue();
        for (int i = 0; i < categories.size(); i++) {
            if ("banner".equals(categories.get(i).id)) {
                consumer.accept(i);
            }
        }
    }

    /**
     * Each call replaces both the result controller and the wizard, so only the latest wizard's
     * results are routed through onActivityResult and onPermissionResult.
     */
    private void startLandscapeSelection(RestoreReason reason) {
        activityResultHandler = new ActivityResultController(15);
        permissionHelper = new StoragePermissionWizard(this, activityResultHandler);
        permissionHelper.getResult().add(this::onPermissionResult);
        permissionHelper.start(reason);
    }

    /**
     * When the move task reports that landscapes must be moved given the current storage
     * permission, migration starts and the wizard result is not passed on; onMigrationFinished
     * later tells the view model a landscape was created. Otherwise the wizard's success flag goes
     * to the view model.
     */
    private void requestStoragePermission(boolean isSuccess) {
        if (MoveLandscapesToPermittedStorageTask.shouldMoveLandscapes(StorageSettings.secondaryPolicy.hasPermission(PermissionKind.STORAGE))) {
            migrationController.startMigration();
            return;
        }

        viewModel.onStorageWizardFinish(isSuccess);
    }

    /**
     * Uses the code itself as the request code, so picker results arrive in onActivityResult as 3.
     */
    private void startPhotoPicker(int requestCode) {
        startActivityForResult(ShareIntentsKt.createPhotoPickerIntent(), requestCode);
    }

    private void showToast(MessageInfo info) {
        // The cancelable flag becomes 0 or 1, which Toast reads as LENGTH_SHORT or LENGTH_LONG.
        int duration = BooleanUtils.toInt(info.cancelable);
        Toast.makeText(getActivity(), info.message, duration).show();
    }

    /**
     * Retry runs showPermissionDialog again with the same request; Cancel only closes the dialog.
     */
    private void showRetryDialog(PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        String title = Strings.get(Strings.get("Landscapes"));
        builder.setMessage(Strings.get(request.message))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(Strings.get("Cancel"), LandscapeOrganizerFragment::onNegativeClicked)
                .setPositiveButton(Strings.get("Retry"), (d, w) -> onRetryConfirmed(request, d, w));
        builder.create().show();
    }

    /**
     * Shows the unlock dialog for cancelable info, and otherwise dismisses and forgets any dialog
     * that is open; null info is ignored.
     */
    private void onSaveProgressChanged(AlertInfo info) {
        if (info == null) {
            return;
        }
        // A second cancelable info while a dialog is open replaces the reference with the new
        // dialog.
        if (info.cancelable) {
            showUnlockDialog(info);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Creates one listener on first use and returns the same instance to every holder, so
     * thumbnail loading, preload and removal from any inner list reach the same view model.
     */
    private ImageRequestListener getItemEventListener() {
        if (imageRequestListener == null) {
            imageRequestListener = new ImageRequestListener() {
                @Override
                public void onPreload(int index, LandscapeViewItem item) {
                    // Preloads are ignored while the fragment is not visible, so off-screen
                    // binding does not trigger item clicks.
                    if (!isVisible()) return;
                    viewModel.onItemClick(index, item);
                }

                @Override
                public boolean isCached(int index, LandscapeViewItem item) {
                    // The answer comes from the view model's auto-scroll check for this index and
                    // item.
                    return viewModel.isAutoScrollEnabled(index, item);
                }

                @Override
                public void loadInto(int index, LandscapeViewItem item, ImageView imageView) {
                    thumbnailAdapter.loadInto(index, item, imageView);
                }

                @Override
                public void cancel(LandscapeViewItem item) {
                    viewModel.onItemRemoveRequest(item);
                }
            };
        }
        return imageRequestListener;
    }

    /**
     * Creates the output URI first and keeps it in photoFileUri, which onSaveInstanceState
     * persists, so that the capture result for this code can be reported. Without a URI, an error
     * toast is shown; when no camera app resolves the intent, the method returns silently with the
     * URI still stored.
     */
    private void startImageCapture(ResultSnapshot message) {
        photoFileUri = CameraPhotos.createPhotoUri(requireContext());
        if (photoFileUri == null) {
            Toast.makeText(requireActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
            return;
        }

        // The camera app writes the full-size image to photoFileUri through EXTRA_OUTPUT instead
        // of returning it in the result intent.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(requireActivity().getPackageManager()) == null) {
            return;
        }

        // The request code comes from the snapshot, 2 when called from handleCardAction, which
        // onActivityResult matches to report the photo.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
        startActivityForResult(cameraIntent, message.code);
    }

    /**
     * showProgress adds a cancel listener on each call; hiding removes all of them along with the
     * view.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        progressView.onCancel.removeAll();
    }

    /**
     * Builds the open intent through IntentHelper from the URI and options and starts it from the
     * given fragment, so the result returns to that fragment's onActivityResult under requestCode.
     */
    public static void startActivityForFragment(Fragment fragment, Uri uri, int requestCode, Bundle options) {
        fragment.startActivityForResult(IntentHelper.INSTANCE.createIntent(fragment.requireContext(), uri, options), requestCode);
    }

    /**
     * Checks if the card at the given position fits into the screen width
     * @param count position of the card
     * @return true if the card is fully visible
     */
    private boolean isCategoryFullyVisible(int count) {
        int screenWidth = ScreenSize.get(requireActivity())[0];
        int dp8 = getResources().getDimensionPixelSize(R.dimen.base_content_margin);

        // The screen width is divided by one card slot, thumbnail plus margin, using integer
        // division. With a 1080 px screen, a 16 px margin and a 200 px thumbnail, 1080 / 216 = 5
        // slots, so positions 0 to 4 count as visible and position 5 does not.
        return (count + 1) <= screenWidth / (dp8 + Math.round(thumbnailSize));
    }

    /**
     * The snapshot's bundle has to be non-null; its values become the intent options, and the
     * result returns under the snapshot's code, handled by the 7 and 9 branch of onActivityResult.
     */
    private void startLandscapeEditor(ResultSnapshot e) {
        PropertyBag bag = e.bundle;
        Objects.requireNonNull(bag);
        Bundle options = MapBundleKt.toBundle(bag.getValues());
        startActivityForFragment(this, Uri.parse(e.uri), e.code, options);
    }

    /**
     * Sets returningFromCard before launching, so that onStop keeps ad tracking running and
     * onStart skips the banner rebind while the card is in front. The dialog or full-screen card
     * activity is chosen by feature flag, and the result returns under the snapshot's code,
     * handled by the 16 branch of onActivityResult.
     */
    private void startCardActivity(ResultSnapshot e) {
        returningFromCard = true;
        Intent intent;
        // Both card activities receive the same extras and the same request code, so result
        // handling does not depend on which one was chosen.
        if (FeatureFlags.isCardDialogEnabled) {
            intent = new Intent(getActivity(), LandscapeCardDialogActivity.class);
        } else {
            intent = new Intent(getActivity(), LandscapeCardActivity.class);
        }
        // e.bundle is not null-checked here, unlike the other launchers.
        Bundle bundle = MapBundleKt.toBundle(e.bundle.getValues());
        intent.putExtras(bundle);
        startActivityForResult(intent, e.code);
    }

    /**
     * The bundle must carry a "landscapeId" naming a landscape known to LandscapeInfoCollection,
     * or requireNonNull throws.
     */
    private void startLandscapeShare(ResultSnapshot e) {
        PropertyBag params = e.bundle;
        Objects.requireNonNull(params);
        LandscapeInfo info = LandscapeInfoCollection.get(params.getString("landscapeId"));
        Objects.requireNonNull(info);
        // The share bundle is built through the app's file provider authority, so the landscape
        // file can be shared as a content URI.
        Intent intent = ShareIntentsKt.createShareIntent(ShareIntentsKt.createShareBundle(requireContext(), info, AppServices.fileProviderAuthority));
        startActivityForResult(intent, e.code);
    }

    /**
     * Sends an action intent restricted to this app's own package, carrying the photo URI as data
     * and the snapshot's values as extras.
     */
    private void startPhotoEditor(ResultSnapshot e) {
        Intent intent = new Intent("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setPackage(requireContext().getPackageName());
        intent.setData(Uri.parse(e.uri));
        PropertyBag bag = e.bundle;
        Objects.requireNonNull(bag);
        Bundle options = MapBundleKt.toBundle(bag.getValues());
        intent.putExtras(options);

        // Any exception from the launch, for example when no activity in the package handles the
        // action, is logged and answered with the feature-missing dialog.
        try {
            startActivityForResult(intent, e.code);
        }
        catch (Exception exception) {
            CrashReporter.logException(exception);
            showFeatureMissingDialog();
        }
    }

    /**
     * Scrolls the categories list to the category at the given index
     * @param index category index in categoriesList
     */
    private void scrollToCategory(int index, boolean center) {
        Logger.info(TAG, "scrollToCategory: %d", index);

        // Without an activity the problem is reported and no scroll happens.
        FragmentActivity a = getActivity();
        Utils.failIfNull(a, "Activity is null");
        if (a == null) {
            CrashReporter.report(new IllegalStateException("Activity is null"));
            return;
        }

        // Index 0 or a negative index, such as a not-found -1 from applyScrollRequest, scrolls the
        // list back to the top.
        if (index <= 0) {
            categoriesList.scrollToPosition(0);
            return;
        }

        // Without a laid-out row, the row height is estimated as thumbnailSize plus 50 dp; a
        // measured row replaces the estimate with its height plus the base content margin.
        int title = thumbnailSize + DisplayUtils.dpToPx(a, 50);
        View v = categoriesList.getLayoutManager().findViewByPosition(index);
        if (v != null && v.getHeight() > 0) {
            title = v.getHeight() + getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        }

        // This offset places the row's bottom at the bottom of the content area: with a 1600 px
        // content area and a 400 px row, the row's top sits at 1200 px.
        int paddingStart = contentSection.getHeight() - title;

        // Centering ignores the row height and puts the row's top at the middle of the content
        // area, 800 px in the same example.
        if (center) {
            paddingStart = contentSection.getHeight() / 2;
        }

        layoutManager.scrollToPositionWithOffset(index, paddingStart);
    }

    /**
     * Scrolls the list of the given category so that the item is visible
     * @param catIndex category index in categoriesList
     * @param index item index inside the category
     */
    private void scrollToItem(int catIndex, int index) {
        Logger.info(TAG, "scrollToItem: %d -> %d", catIndex, index);
        if (getActivity() == null) return;

        // Items 0 and 1 never need a scroll; later items need none as long as their position still
        // fits on screen according to isCategoryFullyVisible.
        boolean isEnoughItems = (index < 2) || isCategoryFullyVisible(index);
        // When the first category is a two-row grid, the screen check uses the column instead of
        // the item position: item 7 sits in column 3.
        if (catIndex == 0) {
            RecyclerView nativeCategoryView = categoryRecyclerViews.get("native");
            if (nativeCategoryView != null && (nativeCategoryView.getLayoutManager() instanceof GridLayoutManager)) {
                int span = index / 2;
                isEnoughItems = (span < 2) || isCategoryFullyVisible(span);
            }
        }

        // Even when no scroll is needed, scrollPending is set so bindItem stops replaying the
        // request.
        if (isEnoughItems) {
            scrollPending = true;
            Logger.warn(TAG, "scrollToItem: scroll NOT needed");
            return;
        }

        // The category is looked up by outer index in the view model list, and its id selects the
        // inner list.
        CategoryViewItem category = (CategoryViewItem) ((List) viewModel.getCategories().getValue()).get(catIndex);
        RecyclerView rv = categoryRecyclerViews.get(category.id);

        if (rv == null) {
            Logger.warn(TAG, "scrollToItem: category NOT loaded yet");
            return;
        }

        Logger.info(TAG, "scrollToItem: category=%s", rv.getTag());
        int itemCount = rv.getAdapter().getItemCount();
        // The last item is scrolled plainly; any other item is placed half a thumbnail from the
        // start edge, 100 px for a 200 px thumbnail, so the item before it stays partly visible.
        if (index == (itemCount - 1)) {
            rv.scrollToPosition(index);
            return;
        }

        // Marked before scrolling, so a row rebind triggered by the scroll does not replay the
        // same request.
        scrollPending = true;
        ((LinearLayoutManager)rv.getLayoutManager()).scrollToPositionWithOffset(index, Math.round(thumbnailSize / 2f));
    }

    /**
     * Starts speech recognition with the given request code, which is 11, 12 or 13 from
     * handleCardAction.
     */
    private void startActivityForRequest(int requestCode) {
        startActivityForResult(IntentUtils.createSpeechRecognitionIntent(), requestCode);
    }

    /**
     * The OK button only closes the dialog.
     */
    private void showFeatureMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(Strings.get("Error"));
        builder.setMessage(Strings.get("Feature is missing"));
        builder.setPositiveButton(android.R.string.ok, LandscapeOrganizerFragment::onPreDialogOk);
        builder.show();
    }

    /**
     * Skips the request while a callback for its request code is still pending, which prevents two
     * system dialogs for the same code. Only the first permission in the request is checked:
     * storage maps to WRITE_EXTERNAL_STORAGE, and any other kind throws RuntimeException.
     */
    private void showPermissionDialog(PermissionRequest request) {
        if (permissionsManager.hasPendingCallback(request.requestCode)) {
            Logger.warn(TAG, "showPermissionDialog: permission dialog already shown");
            return;
        }

        // The result returns to onRequestPermissionsResult and then to the default callback
        // registered for this request code in doCreateView.
        if (request.permissions[0] == PermissionKind.STORAGE) {
            String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            permissionsManager.requestPermissions(request.requestCode, permissions);
        } else {
            throw new RuntimeException("Unsupported permission " + request.permissions[0]);
        }
    }

    /**
     * Shows or hides the progress view according to info.visible and makes its cancel action
     * forward to the view model.
     */
    private void showProgress(ProgressInfo info) {
        // A cancel listener is added on every call; hideProgress removes all of them.
        progressView.onCancel.add(this::onCancelConfirmed);
        ViewUtils.setVisible(progressView, info.visible);
        String message = Strings.get("Please wait...");
        // A null or empty message falls back to the localized "Please wait...".
        if (!TextUtils.isEmpty(info.message)) {
            message = info.message.toString();
        }
        progressView.setText(message);
        progressView.setCancelable(info.cancelable);
    }

    /**
     * Explains why storage access is needed and offers to open system settings; the index is the
     * request code for that settings screen, 18 from the permission callback or whatever
     * indexEvent supplies.
     */
    private void showStoragePermissionRationale(Integer index) {
        AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
        String message = Strings.get("YoWindow needs an access to the Storage to restore the landscapes.");
        message += " " + Strings.get("Enable Storage access in YoWindow system settings.");
        b.setMessage(message);

        // There is no negative button; the dialog keeps AlertDialog's default cancelable behavior,
        // so back or an outside touch closes it.
        b.setPositiveButton(Strings.format("Open {0}", Strings.INSTANCE.settingsRoot()), (dialog, w) -> onPhotoDialogConfirmed(index, dialog, w));
        b.create().show();
    }

    /**
     * Maps the loading state onto the footer: state 1 shows progress, state 2 shows an error with
     * retry, and anything else shows the default footer. State 1 is checked first.
     */
    private static UnitValue updateDownloadState(FooterAdapter adapter, TriState request) {
        adapter.setState(
                request.isState1() ? RequestStatus.PROGRESS :
                        request.isState2() ? RequestStatus.ERROR : RequestStatus.DEFAULT
        );
        return null;
    }

    /**
     * Builds and shows the surprise menu for the landscape named in the organizer params, and does
     * nothing when no id is given.
     */
    private void showSurpriseMenu() {
        String id = viewModel.getOrganizerParams().getLandscapeId();
        if (id == null) return;
        LandscapeInfo info = LandscapeInfoCollection.get(id);
        Objects.requireNonNull(info);
        // A landscape without a manifest throws in debug mode and otherwise only logs the problem
        // and returns.
        if (!info.hasManifest) {
            if (Config.debugMode) {
                throw new IllegalStateException("Landscape manifest missing for " + info.getId());
            }
            CrashReporter.logException(new IllegalStateException("Landscape manifest missing for " + info.getId()));
            return;
        }
        LandscapeSurpriseMenuUi menuItem = info.getManifest().getSurpriseMenuUi();
        // A missing surprise menu is logged and skipped unless verbose logging is on, in which
        // case the requireNonNull below throws.
        if (menuItem == null) {
            if (!Config.verboseEnabled) {
                CrashReporter.logException(new IllegalStateException("Surprise menu missing"));
                return;
            }
        }
        Objects.requireNonNull(menuItem);
        // The children list is kept so onSurpriseItemSelected can map a popup position back to the
        // same child.
        List list = menuItem.getChildren();
        List items = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            LandscapeSurpriseMenuItem item = (LandscapeSurpriseMenuItem) list.get(i);
            // Each menu item takes its position as id and a localized label, and the child's emoji
            // is copied over.
            MenuItem2 m = new MenuItem2(i, -1, Strings.get(item.label));
            m.emoji = item.getEmoji();
            items.add(m);
        }
        FragmentActivity a = requireActivity();

        // The chosen popup position is resolved against the same children list these items were
        // built from.
        PopupMenuDialogs.INSTANCE.create(a, new PopupMenuAdapter(a, items), pos -> {
            onSurpriseItemSelected(list, pos);
            return kotlin.Unit.INSTANCE;
        }).show();
    }

    /**
     * The event has to be non-null; its dialog info is passed on unchanged.
     */
    private void onCreateLandscapeDialogEvent(ShowDialogEvent event) {
        Objects.requireNonNull(event);
        showCreateLandscapeDialog(event.dialog);
    }

    /**
     * Creates the unlock dialog and keeps it in progressDialog so onSaveProgressChanged can
     * dismiss it later.
     */
    private void showUnlockDialog(AlertInfo info) {
        UnlockDialog dialog = new UnlockDialog(requireActivity());
        // Dismissing the dialog clears progressDialog, so a later non-cancelable state does not
        // dismiss a dialog that is already gone.
        dialog.setDismissCallback(() -> { onUnlockDialogDismissed(null); return kotlin.Unit.INSTANCE; });
        progressDialog = dialog.createDialog(Strings.get("Get Full Version"), Strings.get("Unlock all landscapes"), Strings.get("Unlock"), null);
        progressDialog.show();
    }

    /**
     * Rebinds the item at the event's index inside the inner list of the item's category; when
     * that category has no bound list, the event is only logged.
     */
    private void onThumbnailReady(LandscapeThumbnailLoader.ThumbnailReadyEvent event) {
        int index = event.index;
        LandscapeViewItem item = event.viewItem;
        RecyclerView rv = categoryRecyclerViews.get(item.categoryId);
        if (rv == null) {
            Logger.info(TAG, "onThumbnailReady: list NOT found for %s", item.categoryId);
            return;
        }
        rv.getAdapter().notifyItemChanged(index);
    }

    /**
     * A visible progress request shows the view, and any other request hides it.
     */
    private UnitValue onProgressRequested(ProgressInfo info) {
        if (info.visible) {
            showProgress(info);
            return null;
        }
        hideProgress();
        return null;
    }

    /**
     * Resolves the request's category id to an outer index in the view model list, optionally
     * scrolls the outer list to that row first, and then scrolls the row's inner list to the
     * selected item. Without an activity nothing happens.
     */
    private void applyScrollRequest(ScrollToItemRequest request) {
        if (getActivity() == null) {
            Logger.warn(TAG, "onItemScrollStateChanged: skipping cause activity is null!");
            return;
        }
        // An id that is not found gives -1, which scrollToCategory treats as a request to scroll
        // to the top.
        int index = CollectionUtils.indexOf((List) viewModel.getCategories().getValue(),
                new CollectionUtils.Predicate<CategoryViewItem>() {
                    @Override
                    protected boolean test() {
                        return ((CategoryViewItem) item).id.equals(request.categoryId);
                    }
                });
        // The outer scroll comes first, so the category row is brought on screen before its inner
        // list is positioned.
        if (request.scrollToCategory) {
            scrollToCategory(index, request.center);
        }
        scrollToItem(index, request.selectedIndex);
    }

    /**
     * Returns the view model's decision on whether the back press was consumed.
     */
    @Override
    public boolean onBackPressed() {
        Logger.warn(TAG, "doBackPressed");
        return viewModel.onBackPressed();
    }

    /**
     * Builds the screen, wires the view model and registers every callback. The view model has to
     * be obtained before the adapters and callbacks below use it, and toolbarHelper from onCreate
     * has to exist already.
     */
    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment machinery attaches the returned view.
        rootView = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);

        AppCompatActivity parentActivity = (AppCompatActivity) requireActivity();

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The toolbar becomes the activity's support action bar with up navigation enabled;
        // onDestroyView resets it to null.
        parentActivity.setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new BackButtonClickListener(parentActivity));

        ActionBar actionBar = parentActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Options menu participation is turned on so onCreateOptionsMenu can clear the menu.
        setHasOptionsMenu(true);

        setTitle(Strings.get("Landscapes"));

        ((Button) rootView.findViewById(R.id.test_button1)).setOnClickListener(this::onTestButtonClicked);

        // Default callback for storage request code 123. An empty result array is ignored. A grant
        // is forwarded to the stored request's own options callback; a permanent denial shows the
        // settings rationale with request code 18, and any other denial offers a retry.
        permissionsManager = new PermissionUiController(this);
        permissionsManager.setDefaultCallback(123, new PermissionCallback() {
            @Override
            public void onResults(int[] grantResults) {
                // An empty result array arrives when the request is interrupted, so there is
                // nothing to check.
                if (grantResults.length == 0) return;

                PermissionRequest request = viewModel.getStoragePermissionRequest();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    request.options.onResults(grantResults);
                } else {
                    // A permanent denial means the system dialog will not appear again, so the
                    // user is sent to settings instead of retrying.
                    if (DeviceUtils.isPermissionPermanentlyDenied(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showStoragePermissionRationale(18);
                    } else {
                        showRetryDialog(request);
                    }
                }
            }
        });

        // Camera request code 124 follows the same pattern but has no permanent-denial branch, so
        // any denial offers a retry.
        permissionsManager.setDefaultCallback(124, new PermissionCallback() {
            @Override
            public void onResults(int[] grantResults) {
                if (grantResults.length == 0) return;

                PermissionRequest request = viewModel.getCameraPermissionRequest();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    request.options.onResults(grantResults);
                } else {
                    showRetryDialog(request);
                }
            }
        });

        contentSection = rootView.findViewById(R.id.content_section);
        progressView = (ProgressView) rootView.findViewById(R.id.progress_view);

        // The same value sizes the loader's square thumbnails and the item views built in
        // LandscapeCategoryAdapter, keeping them the same size.
        thumbnailSize = CoverLayout.INSTANCE.getColumnCount(requireActivity());
        thumbnailAdapter = new ImageViewThumbnailLoader(requireActivity());
        thumbnailAdapter.setThumbnailSize(new Point2(thumbnailSize, thumbnailSize));
        // Changes to the thumbnail set go to the view model, and each ready thumbnail rebinds its
        // single item through onThumbnailReady.
        thumbnailAdapter.changeSignal.add(this::onThumbnailsChanged);
        thumbnailAdapter.readyEvent.addListener(this::onThumbnailReady);

        categoriesList = (RecyclerView) rootView.findViewById(R.id.categories_list);

        // Without an item animator, rebinding a row through notifyItemChanged swaps its content in
        // place with no change animation.
        categoriesList.setItemAnimator(null);

        // Extra space below the last category
        int bottomMargin = DisplayUtils.dpToPx(requireActivity(), 92);
        // Adds 92 dp of space below the last position of the whole concatenated list and no space
        // below any other position.
        categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The position is counted across the concatenated adapter, so the last position
                // belongs to whichever child adapter supplies the final item.
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = bottomMargin;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        // Vertical outer list; each category row scrolls horizontally inside it.
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        categoriesList.setLayoutManager(layoutManager);
        categoriesList.setNestedScrollingEnabled(true);

        // A touch that lands during a fling stops the fling first, so the tap acts on content that
        // has come to rest.
        categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    Logger.debug(TAG, "stopScroll");
                    rv.stopScroll();
                }
                // Returning false never claims the gesture, so the touch still reaches the row
                // that was tapped.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Tells the view model once each time the user starts dragging the outer list.
        categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Repeated reports of the same state are ignored, so one drag produces one
                // notification.
                if (lastState == newState) return;

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    viewModel.onScrollStateChanged();
                }
                lastState = newState;
            }
        });

        // The view model comes from the shared factory and is scoped to this fragment, so it
        // outlives view recreation.
        viewModel = ViewModelProviders.of(this, ViewModelFactory.Companion.getInstance()).get(LandscapeOrganizerViewModel.class);
        // Isolated stable ids and view types keep the category adapter's ids and its type numbers
        // from colliding with the footer's.
        ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS).setIsolateViewTypes(true).build();
        concatAdapter = new ConcatAdapter(config);
        categoriesList.setAdapter(concatAdapter);
        // Starts empty and is filled by updateItems once the view model reports loaded categories.
        categoryAdapter = new LandscapeListAdapter(Collections.emptyList());
        categoryAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(categoryAdapter);
        // Retry in the footer asks the view model to reload, and updateDownloadState drives the
        // footer's state.
        FooterAdapter footerAdapter = new FooterAdapter();
        footerAdapter.setRetryListener(this::onRetryRequested);
        footerAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(footerAdapter);

        // Most listeners added here are removed in onDestroyView; the create-landscape listener is
        // removed in doDestroy.
        viewModel.getCreateLandscapeState().addListener(viewModelListener);
        viewModel.setOnProgressStateChanged(this::onProgressRequested);
        viewModel.setOnCategoriesLoaded(this::onCategoriesUpdated);
        viewModel.titleState.addListener(this::setTitle);
        viewModel.getActionMenuState().addListener(this::onActionModeStateChanged);
        viewModel.selectionChangedEvent.addListener(this::onItemStateChanged);
        viewModel.setOnCategoryStateChanged(this::onCategoryChanged);
        viewModel.onShowPermissionDialog = this::onPermissionRequested;
        viewModel.onOpenActivity = this::onActionRequested;
        viewModel.setOnShowToast(this::onToastRequested);
        viewModel.setOnScrollToCategory(this::onScrollToCategoryRequested);
        viewModel.setOnScrollToItem(this::onScrollToItemRequested);
        viewModel.setOnShowUnlockDialog(this::onUnlockDialogRequested);
        viewModel.setOnShowDeleteLandscapesDialog(this::onConfirmDialogRequested);
        viewModel.onStartStorageWizard = this::onStorageWizardRequested;
        viewModel.indexEvent.addListener(this::showStoragePermissionRationale);
        viewModel.selectionDialogEvent.addListener(this::showSelectionDialog);
        // The footer adapter is captured by this lambda, so each loading-state change reaches the
        // footer created above.
        viewModel.setOnLoadingStateChanged(s -> updateDownloadState(footerAdapter, s));
        viewModel.onShowDialogRequest.addListener(this::onCreateLandscapeDialogEvent);
        viewModel.currentSectionVisibility.addListener(this::showCurrentLandscapeSection);
        // Actions picked in action mode go to the view model with their count, and finishing
        // action mode is reported as well.
        toolbarHelper.setCallback(new ActionModeCallback() {
            @Override
            public void onActionSelected(int count) {
                viewModel.onLandscapeCardResult(count);
            }

            @Override
            public void onActionModeFinished() {
                viewModel.onActionModeFinished();
            }
        });

        // The key icon is tinted with a fixed color value and reused for every landscape item's
        // lock icon.
        lockIconDrawable = DrawableUtils.getTintedDrawable(getActivity(),
                R.drawable.ic_key_24dp,
                -1040187393);

        moreIconDrawable = DrawableUtils.getTintedDrawableFromColorRes(
                parentActivity,
                R.drawable.ic_baseline_arrow_forward_24_v,
                R.color.default_icon_color);

        // For free licenses the shared ads holder is reset each time the view is created.
        if (YoModel.INSTANCE.getLicenseManager().isFree()) {
            AdsHolder.instance.reset();
        }

        return rootView;
    }

    /**
     * Passes results to the storage wizard first. Every other result, cancellations included, is
     * rebuilt with its data and sent to the view model. Results that are not cancelled then get
     * extra handling for codes 7 and 9 from the editors, 16 from the card and 2 from the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result handled by the storage wizard ends here and is not also reported to the view
        // model.
        if (activityResultHandler != null && activityResultHandler.handleResult(requestCode, resultCode, data, null)) {
            return;
        }
        ResultBuilder builder = new ResultBuilder(requestCode, ResultCodes.fromInt(resultCode));
        ResultSnapshot.apply(builder, data);
        viewModel.onResult(builder);

        // Cancelled results have already reached the view model through onResult; they skip the
        // code-specific handling below.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case 7:
            case 9: {
                // The landscape id parsed from the returned intent is passed to the eraser handler
                // together with the result code; both boolean flags are false.
                Layer layer = IntentHelper.INSTANCE.parseResult(data);
                CodedResult result = new CodedResult(resultCode, layer.getLandscapeId(), false, false);
                viewModel.onEraserResult(requestCode, result);
                return;
            }
            case 16: {
                // A fresh builder carries the card's returned URI, when present, and all of its
                // extras; the result intent has to be non-null here.
                builder = new ResultBuilder(requestCode, ResultCodes.fromInt(resultCode));
                if (data.getData() != null) {
                    builder.uri = data.getData().toString();
                }
                builder.setBundle(new PropertyBag(MapBundleKt.toMap(data.getExtras())));
                viewModel.onCardResult(builder);
                return;
            }
            // The photo was written to photoFileUri by the camera app, so its location comes from
            // this field, restored after recreation, and not from the result intent.
            case 2: {
                if (photoFileUri == null) return;
                viewModel.onPhotoCaptured(photoFileUri.toString());
                // Cleared after reporting, so a later result with the same code and no new capture
                // reports nothing.
                photoFileUri = null;
                return;
            }
        }
    }

    /**
     * The view model is told about configuration changes that the activity handles without
     * recreating this fragment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.onConfigurationChanged();
    }

    /**
     * Creates the helpers that do not depend on the view; the fragment must have arguments, and
     * personalized ads default to enabled when the flag is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarHelper = new ActionModeStateUiController((AppCompatActivity) requireActivity());
        // The banner controller lives until onDestroyView disposes it; its debug logging follows
        // the verbose setting.
        nativeBannerController = new NativeBannerController(
                getArguments().getBoolean("enable_personalized_ads", true));
        nativeBannerController.setDebugTag("landscapes");
        nativeBannerController.setDebugEnabled(Config.verboseEnabled);
        shareHelper = new ShareController(requireActivity());
    }

    /**
     * On a close transition, any animation is replaced with a 10 ms fade-out that stops ad
     * tracking when it ends; other transitions keep the superclass result, which may be null.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // Stopping the banners at the end of the close animation covers the case where onStop
        // skipped it because returningFromCard was set.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            anim.setDuration(10);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onStopTracking();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return anim;
    }

    /**
     * Tears down everything tied to the view. The view model is told first, then the action bar is
     * reset, the thumbnail loader is disposed, listeners are removed and helpers are released; the
     * superclass runs last.
     */
    @Override
    public void onDestroyView() {
        // The view model is informed before any listener is removed, so anything it sends in
        // response can still reach the view.
        viewModel.onViewDestroyed();
        ((AppCompatActivity) requireActivity()).setSupportActionBar(null);

        // The loader is disposed and a dispose timer is started before the reference is dropped; a
        // later view creation builds a new loader.
        if (thumbnailAdapter != null) {
            thumbnailAdapter.dispose(false);
            thumbnailAdapter.startDisposeTimer();
            thumbnailAdapter = null;
        }

        // Views waiting to be re-enabled belong to the destroyed view, so they are discarded
        // instead of being enabled on resume.
        pendingEnableViews.clear();
        viewModel.selectionChangedEvent.removeAllListeners();
        viewModel.getActionMenuState().removeAllListeners();
        viewModel.currentLandscapeState.removeAllListeners();
        viewModel.currentSectionVisibility.removeAllListeners();
        viewModel.onShowDialogRequest.removeAllListeners();
        viewModel.selectionDialogEvent.removeAllListeners();
        viewModel.indexEvent.removeAllListeners();
        viewModel.titleState.removeAllListeners();
        shareHelper.release();
        nativeBannerController.dispose();
        migrationController.cancelMigration();

        super.onDestroyView();
    }

    /**
     * Ignored before the view model exists. Hiding clears returningFromCard and tells the view
     * model; showing rebinds banner rows and then tells the view model.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.info(TAG, "onHiddenChanged: %s", hidden);

        if (this.viewModel == null) {
            return;
        }

        // Clearing the flag on hide means the next onStop stops ad tracking even if the card was
        // opened earlier.
        if (hidden) {
            returningFromCard = false;
            viewModel.onHideFragment();
        } else {
            reloadLandscapesIfNeeded();
            viewModel.onShowFragment();
        }
    }

    /**
     * Forwards permission results to the permission controller, but only for request codes that
     * have a pending or default callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsManager == null) {
            return;
        }

        // A result with no callback for its code is reported as an exception and not dispatched.
        if ((!permissionsManager.hasPendingCallback(requestCode)) && (!permissionsManager.hasDefaultCallback(requestCode))) {
            String message = "Unexpetcted permission result for RC=" + requestCode;
            Utils.failIfTrue(permissionsManager.hasPendingCallback(requestCode), message);
            CrashReporter.report(new Exception(message));
            return;
        }

        permissionsManager.onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Clears returningFromCard, tells the view model, and enables every view queued in
     * pendingEnableViews before emptying the queue.
     */
    @Override
    public void onResume() {
        super.onResume();
        returningFromCard = false;
        viewModel.onResume();

        // Views are enabled in the order they were queued; each is enabled once, since the queue
        // is cleared right after.
        for (int i = 0; i < pendingEnableViews.size(); i++) {
            pendingEnableViews.get(i).setEnabled(true);
        }
        pendingEnableViews.clear();
    }

    /**
     * Writes the view model's state into the outgoing bundle as top-level keys, which
     * onViewCreated reads back from the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        PropertyBag state = new PropertyBag();
        viewModel.onSaveState(state);
        outState.putAll(MapBundleKt.toBundle(state.getValues()));
        // Saved so that a camera result arriving after the fragment is recreated can still be
        // matched to its photo.
        if (photoFileUri != null) {
            outState.putParcelable("extra_photo_file_uri", photoFileUri);
        }
    }

    /**
     * After a card activity closes, the banner rebind is skipped because returningFromCard is
     * still set; onResume clears it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!returningFromCard) {
            reloadLandscapesIfNeeded();
        }
    }

    /**
     * Ad tracking keeps running while the card activity is in front; in that case the close
     * animation or a later hide stops it.
     */
    @Override
    public void onStop() {
        if (!returningFromCard) {
            onStopTracking();
        }
        super.onStop();
    }

    /**
     * Sets up inset handling, migration callbacks and the view model's starting state, then
     * restores a pending camera photo URI.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Insets are applied only when edge-to-edge drawing is supported; otherwise the layout
        // keeps its own padding.
        if (EdgeToEdge.isSupported(requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view, this::applyWindowInsets);
        }

        migrationController.setOnMigrationFinished(() -> { onMigrationFinished(); return kotlin.Unit.INSTANCE; });
        migrationController.setOnProgressVisibilityChanged(b -> { onProgressVisibilityChanged(b); return kotlin.Unit.INSTANCE; });
        // Organizer params are read from the required arguments, and the saved state, when
        // present, is passed as a property bag so the view model can restore itself.
        PropertyBag pb = new PropertyBag(MapBundleKt.toMap(requireArguments()));
        LandscapeOrganizerParams params = LandscapeOrganizerController.Companion.readParams(pb);
        PropertyBag state = savedInstanceState == null ? null : new PropertyBag(MapBundleKt.toMap(savedInstanceState));
        viewModel.onViewCreated(params, state);
        // Restoring the URI lets the code-2 branch of onActivityResult report a capture taken
        // before the fragment was recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_photo_file_uri")) {
            photoFileUri = (Uri) savedInstanceState.getParcelable("extra_photo_file_uri");
        }
    }

    /**
     * Final cleanup: the action mode callback and permission controller are cleared, the
     * create-landscape listener is removed, and the view model is told and then dropped; later
     * callbacks see a null view model.
     */
    @Override
    public void doDestroy() {
        // toolbarHelper comes from onCreate, so this assumes onCreate ran.
        toolbarHelper.clearCallback();
        if (permissionsManager != null) {
            permissionsManager.clear();
            permissionsManager = null;
        }
        // The null check allows this cleanup to run even when doCreateView never created the view
        // model.
        if (viewModel != null) {
            viewModel.getCreateLandscapeState().removeListener(viewModelListener);
            viewModel.onDestroyFragment();
            viewModel = null;
        }
    }

    /**
     * The end of a landscape migration is reported to the view model as a created landscape, so
     * the lists reload.
     */
    private UnitValue onMigrationFinished() {
        viewModel.onLandscapeCreated();
        return null;
    }

    /**
     * The migration's progress flag is converted into progress info and shown through the same
     * view as other progress.
     */
    private UnitValue onProgressVisibilityChanged(Boolean visible) {
        showProgress(ProgressInfo.Companion.fromVisibility(visible));
        return null;
    }

    private static void onPreDialogOk(DialogInterface dialog, int id) {
    }

    /**
     * Cancelling the progress view forwards to the view model.
     */
    private void onCancelConfirmed(Object o) {
        viewModel.onCancelProgress();
    }

    /**
     * Called when the unlock dialog is dismissed, so onSaveProgressChanged never dismisses a stale
     * dialog.
     */
    private void onUnlockDialogDismissed(Object obj) {
        progressDialog = null;
    }

    /**
     * Rebinds the outer row at the given position; used with the banner positions from
     * forEachBannerPosition.
     */
    private void onProgressToggle(Integer position) {
        categoriesList.getAdapter().notifyItemChanged(position.intValue());
    }

    private void startLandscapeImport(ResultSnapshot e) {
        startActivityForResult(IntentUtils.createOpenDocumentIntent(), e.code);
    }

    private static void onNegativeClicked(DialogInterface dialog, int i) {
    }

    /**
     * Retrying shows the system permission dialog again for the same request.
     */
    private void onRetryConfirmed(PermissionRequest request, DialogInterface dialog, int id) {
        showPermissionDialog(request);
    }

    private void onTestButtonClicked(View view) {
        viewModel.onOpenSurprise();
    }

    /**
     * The loader's change signal carries no data the fragment needs; the view model decides what
     * to reload.
     */
    private void onThumbnailsChanged(Object o) {
        viewModel.onThumbnailsChanged();
    }

    private UnitValue onToastRequested(MessageInfo info) {
        showToast(info);
        return null;
    }

    private UnitValue onScrollToCategoryRequested(Integer index) {
        scrollToCategory(index, false);
        return null;
    }

    private UnitValue onScrollToItemRequested(ScrollToItemRequest request) {
        onItemScrollStateChanged(request);
        return null;
    }

    private UnitValue onUnlockDialogRequested(UnlockDialogState state) {
        onSaveProgressChanged(state);
        return null;
    }

    private UnitValue onConfirmDialogRequested(AlertInfo info) {
        showConfirmDialog(info);
        return null;
    }

    private UnitValue onStorageWizardRequested(RestoreReason reason) {
        startLandscapeSelection(reason);
        return null;
    }

    /**
     * Rebinds every banner row so the banners can refresh; despite the name, no landscape data is
     * reloaded here.
     */
    private void reloadLandscapesIfNeeded() {
        forEachBannerPosition(this::onProgressToggle);
    }

    private void onRetryRequested() {
        viewModel.onRetryClick();
    }

    /**
     * Stops every native banner the controller is running.
     */
    private void onStopTracking() {
        nativeBannerController.stopAll();
    }

    /**
     * The view model's categories-loaded callback leads to a full rebind of the outer list.
     */
    private UnitValue onCategoriesUpdated() {
        refreshCategories();
        return null;
    }

    private void onActionModeStateChanged(ActionModeState state) {
        toolbarHelper.onActionModeStateChanged(state);
    }

    private UnitValue onCategoryChanged(LandscapeCategoryState state) {
        onCategoryStateChanged(state);
        return null;
    }

    private UnitValue onPermissionRequested(PermissionRequest request) {
        showPermissionDialog(request);
        return null;
    }

    private UnitValue onActionRequested(ResultSnapshot request) {
        handleCardAction(request);
        return null;
    }

    private void scrollToSelectedItem(int index, LandscapeCategoryState state) {
        scrollToItem(index, state.selectedIndex);
    }

    private void onConfirmYes(DialogInterface dialog, int which) {
        viewModel.onConfirmDeleteLandscapesYes();
    }

    private static void onNegativeNoop(DialogInterface dialog, int which) {
    }

    private static void onCancelNoop(DialogInterface dialog) {
    }

    private UnitValue onItemSelectedDialog(Integer index) {
        viewModel.onLandscapeMenuAction(index);
        return null;
    }

    /**
     * Only an OK wizard result counts as success; any other result is passed on as a failure.
     */
    private void onPermissionResult(StoragePermissionWizard.WizardResult result) {
        requestStoragePermission(result == StoragePermissionWizard.WizardResult.OK);
    }

    /**
     * The menu is cleared, so no option items from the activity or other fragments appear while
     * this screen is shown.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    /**
     * Grid layout manager for two-row category lists; it turns off predictive item animations.
     */
    public static class YoGridLayoutManager extends GridLayoutManager {
        public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public YoGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        /**
         * Returning false means the grid does not run predictive layout passes for item
         * animations.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Inner adapter for one category's horizontal list, with one item per landscape view item.
     * setCategory swaps the category and rebinds everything, while diffCategory dispatches only
     * the changes DiffUtil finds between the old and new category.
     */
    private class LandscapeCategoryAdapter extends RecyclerView.Adapter<app.landscape.ui2.CategoryViewHolder> {
        private final int typeLandscape = 0;
        private final int typeBanner = 1;
        private CategoryViewItem category;

        public LandscapeCategoryAdapter(CategoryViewItem category) {
            this.category = category;
        }

        /**
         * Banner items and landscapes use different view types, so their holders are never reused
         * for each other.
         */
        @Override
        public int getItemViewType(int position) {
            return category.items.get(position).isBanner ? typeBanner : typeLandscape;
        }

        @Override
        public app.landscape.ui2.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Banner items get a stub view sized to the thumbnail, so they line up with the
            // landscape items around them.
            if (viewType == typeBanner) {
                View view = LandscapeStubViewHolder.factory.createView(thumbnailSize, parent);
                return new LandscapeCategoryViewHolder(view, getItemEventListener());
            }
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false);

            // Both the thumbnail area and the item itself are set to thumbnailSize wide, and the
            // thumbnail area is made square.
            ViewGroup.LayoutParams params = v.findViewById(R.id.thumbnail_section).getLayoutParams();
            params.width = Math.round(thumbnailSize);
            params.height = Math.round(thumbnailSize);

            v.getLayoutParams().width = Math.round(thumbnailSize);
            // On emulated devices, items can take focus in touch mode, so focus-based navigation
            // works across them.
            if (DeviceQuirks.emulated) {
                v.setFocusableInTouchMode(true);
            }

            LandscapeViewHolder viewHolder = new LandscapeViewHolder(v, getItemEventListener());
            viewHolder.setLockIcon(lockIconDrawable);
            return viewHolder;
        }

        /**
         * Rebinds every item; used when a list is reused for a different category or a category is
         * refreshed from view model state.
         */
        public void setCategory(CategoryViewItem category) {
            this.category = category;
            notifyDataSetChanged();
        }

        /**
         * The diff is computed against the old category before the field is replaced, and the
         * updates are dispatched after, so notifications describe the change from old to new.
         */
        public void diffCategory(CategoryViewItem category) {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new CategoryDiffCallback(this.category, category));
            this.category = category;
            result.dispatchUpdatesTo(this);
        }

        /**
         * Each holder receives its position, the whole category and the item at that position.
         */
        @Override
        public void onBindViewHolder(app.landscape.ui2.CategoryViewHolder holder, int position) {
            holder.bindItem(position, category, category.items.get(position));
        }

        @Override
        public int getItemCount() {
            return category.items.size();
        }
    }

    /**
     * Outer row for an ordinary category: a header with title, badge and more button, an actions
     * area, an optional link, and an inner horizontal list. View type 2 gets a two-row grid and
     * view type 1 a single row.
     */
    private class CategoryViewHolder extends LandscapeItemViewHolder {
        private final ImageView moreView;
        private final ImageView newBadge;
        private final int viewType;
        private final View headerSection;
        private final TextView linkView;
        private final CategoryActionsView actionsView;
        private final RecyclerView listView;
        private final TextView titleView;
        /**
         * The orientation seen at the last rebuild, compared on each bind to detect rotation.
         */
        private int orientation;

        /**
         * The layout manager is chosen once per holder from its view type, and the outer adapter
         * never rebinds a holder to a different type.
         */
        public CategoryViewHolder(View view, int viewType) {
            super(view);
            orientation = view.getContext().getResources().getConfiguration().orientation;
            linkView = (TextView) view.findViewById(R.id.link);
            moreView = (ImageView) view.findViewById(R.id.more);
            moreView.setImageDrawable(moreIconDrawable);
            newBadge = (ImageView) view.findViewById(R.id.iv_new);
            this.viewType = viewType;
            headerSection = view.findViewById(R.id.header_section);
            titleView = (TextView) view.findViewById(R.id.title);
            actionsView = (CategoryActionsView) view.findViewById(R.id.actions_container);

            listView = (RecyclerView) view.findViewById(R.id.list);
            // both category layouts use a horizontal list
            RecyclerView.LayoutManager manager = viewType == 2 ?
                    new YoGridLayoutManager(view.getContext(), 2, RecyclerView.HORIZONTAL, false)
                    : new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false) {

                // Keeps focus on the last item when moving right and on the first item when moving
                // left, so directional focus does not leave the row sideways.
                @Override
                public View onInterceptFocusSearch(View focused, int direction) {
                    int pos = getPosition(focused);
                    if (pos == getItemCount() - 1 &&
                            (direction == View.FOCUS_RIGHT)) {
                        return focused;
                    }
                    if (pos == 0 && direction == View.FOCUS_LEFT) {
                        return focused;
                    }
                    // For up and down, returning null skips interception, so normal focus search
                    // moves to a neighboring row.
                    if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)
                        return null;
                    return super.onInterceptFocusSearch(focused, direction);
                }
            };
            listView.setLayoutManager(manager);
            // Shares item views with every other category row through the fragment's pool.
            listView.setRecycledViewPool(recycledViewPool);
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int lastState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Freezes the outer list's layout while this inner list scrolls and unfreezes
                    // it once the inner list is idle; the change is skipped while the outer list
                    // is computing layout.
                    if (!categoriesList.isComputingLayout()) {
                        categoriesList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                    }

                    // The same state reported twice does not notify the view model again.
                    if (lastState == newState) return;

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        viewModel.onRestoreUserItemsClick();
                    }
                    lastState = newState;
                }
            });
        }

        /**
         * Binds a category to this row: header, badge, actions, link, the inner list's adapter and
         * the categoryRecyclerViews mapping, and finally a replay of the last scroll request.
         */
        @Override
        public void bindItem(int index, CategoryViewItem category) {
            int newOrientation = requireContext().getResources().getConfiguration().orientation;
            boolean isOrientationChanged = orientation != newOrientation;
            // Actions are rebuilt on rotation only when the category is enabled; the stored
            // orientation changes only then, so a rotation seen while disabled is handled at a
            // later enabled bind.
            if (isOrientationChanged && category.enabled) {
                actionsView.rebuildViews();
                orientation = newOrientation;
            }

            titleView.setText(Strings.get(category.title));

            // The more button shows only when the category asks for it, the device is not emulated
            // and the organizer is not unlimited; only then does the header get a click listener.
            boolean isMoreVisible = category.showMore && !DeviceQuirks.emulated && !viewModel.getOrganizerParams().isUnlimited;
            ViewUtils.setVisible(moreView, isMoreVisible);
            if (isMoreVisible) {
                headerSection.setOnClickListener(l -> onMoreClick(category, l));
            }

            boolean isBadgeVisible = category.isNew;
            newBadge.setVisibility(isBadgeVisible ? View.VISIBLE : View.GONE);

            // Whether the actions view was visible is captured before it is changed, so hiding it
            // can rebuild its views.
            boolean wasActionsVisible = ViewUtils.isVisible(actionsView);
            boolean areActionsVisible = category.enabled;
            ViewUtils.setVisible(actionsView, areActionsVisible);
            if (areActionsVisible) {
                actionsView.bind(index, category, actionCallback);
                // The edit view is queued in pendingEnableViews so onResume enables it.
                actionsView.pendingAction = () -> { getEdit(); return kotlin.Unit.INSTANCE; };
            } else if (wasActionsVisible) {
                actionsView.rebuildViews();
            }

            // The link text is underlined over its whole length and opens the add-landscape flow.
            boolean isLinkVisible = category.showLink;
            linkView.setVisibility(isLinkVisible ? View.VISIBLE : View.GONE);
            if (isLinkVisible) {
                String text = Strings.get("Create high quality landscapes");
                SpannableString link = new SpannableString(text);
                link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
                linkView.setText(link);
                linkView.setOnClickListener(this::onHighResClick);
            }

            // The list's tag holds the id of the category last bound to it, which determines
            // whether this bind diffs, swaps or creates the adapter.
            String catId = (String) listView.getTag();
            listView.setTag(category.id);
            boolean sameCategory = category.id.equals(catId);
            // First bind of this holder: a new adapter is created and the list is registered under
            // the category id.
            if (listView.getAdapter() == null) {
                LandscapeCategoryAdapter adapter = new LandscapeCategoryAdapter(category);
                categoryRecyclerViews.put(category.id, listView);
                listView.setAdapter(adapter);
            } else if (sameCategory) {
                LandscapeCategoryAdapter adapter = (LandscapeCategoryAdapter) listView.getAdapter();
                adapter.diffCategory(category);
            } else {
                // The old entry is removed only when it still points at this list, since another
                // row may now own that category.
                if (catId != null && categoryRecyclerViews.get(catId) == listView) {
                    categoryRecyclerViews.remove(catId);
                }
                categoryRecyclerViews.put(category.id, listView);
                ((LandscapeCategoryAdapter) listView.getAdapter()).setCategory(category);
            }
            // Inner lists have no item animator, so changes and removals apply without animation.
            listView.setItemAnimator(null);

            // Once a scroll has been done or judged unnecessary, rows stop replaying the last
            // request.
            if (scrollPending) return;

            // A row bound after a scroll request for its category replays it, which covers
            // requests that arrived before the row existed.
            ScrollToItemRequest request = lastScrollState;
            if (request != null) {
                if (category.id.equals(request.categoryId)) {
                    scrollPending = true;
                    scrollToItem(index, request.selectedIndex);
                }
            }
        }

        private void onMoreClick(CategoryViewItem category, View view) {
            viewModel.onMoreClick(category);
        }

        /**
         * Returns null only to satisfy the Kotlin function shape of pendingAction.
         */
        private UnitValue getEdit() {
            pendingEnableViews.add(actionsView.getEdit());
            return null;
        }

        private void onHighResClick(View view) {
            viewModel.onAddLandscapeClick();
        }

        @Override
        public int getViewType() {
            return viewType;
        }

        public Object getListTag() {
            return listView.getTag();
        }
    }

    /**
     * Outer adapter holding one row per category. It chooses a holder type per category, keeps
     * each inner list's scroll position across recycling, and copies the view model's category
     * list on updateItems.
     */
    private class LandscapeListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        /**
         * Inflated once and handed to each create-landscape holder this adapter makes.
         */
        private View createLandscapeView;
        /**
         * Inner list layout states keyed by category id, saved on recycle and restored on bind.
         */
        private final Map<String, Parcelable> savedLayoutStates = new HashMap<>();
        private List<CategoryViewItem> categories;

        public LandscapeListAdapter(List<CategoryViewItem> categories) {
            this.categories = categories;
        }

        /**
         * Chooses the row type in priority order: premium first, then the fixed ids "current",
         * "create_landscape", "random" and "banner", then layoutType, where 0 selects the grid
         * type 2 and anything else type 1.
         */
        @Override
        public int getItemViewType(int index) {
            CategoryViewItem category = categories.get(index);
            // A premium category gets the stub row type even if its id is one of the fixed ids
            // below.
            if (category.isPremium) {
                return 4;
            }

            if (category.id.equals("current")) {
                return 8;
            }
            if (category.id.equals("create_landscape")) {
                return 7;
            }
            if (category.id.equals("random")) {
                return 5;
            }
            if (category.id.equals("banner")) {
                return 6;
            }
            // Types 1 and 2 are the only ones built as CategoryViewHolder, and only type 2 gets
            // the two-row grid.
            if (category.layoutType == 0) {
                return 2;
            }
            return 1;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (viewType == 4) {
                View v = inflater.inflate(R.layout.landscape_category_stub_view_item, parent, false);
                return new LandscapeStubViewHolder(v, thumbnailSize);
            }

            if (viewType == 8) {
                View v = inflater.inflate(R.layout.current_landscape_category_view_item, parent, false);
                return new CurrentLandscapeCategoryViewHolder(v, null);
            }

            // Each create-landscape holder receives the same view, so at most one such row is
            // shown at a time.
            if (viewType == 7) {
                if (createLandscapeView == null) {
                    createLandscapeView = inflater.inflate(R.layout.create_landscape_landscape_category_view_item, parent, false);
                }
                CreateLandscapeViewHolder holder = new CreateLandscapeViewHolder(createLandscapeView, panelController);
                // The holder keeps only a weak reference to the activity, so it does not keep a
                // finished activity alive.
                holder.setActivityRef(new WeakReference<>(getActivity()));
                return holder;
            }

            if (viewType == 5) {
                View v = inflater.inflate(R.layout.random_landscape_category_view_item, parent, false);
                return new RandomLandscapeCategoryViewHolder(v, progressListener);
            }

            if (viewType == 6) {
                View view = inflater.inflate(R.layout.banner_category_view_item, parent, false);
                return new EmptyCategoryViewHolder(view, nativeBannerController);
            }

            View v = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
            return new CategoryViewHolder(v, viewType);
        }

        /**
         * Banner holders are released when recycled. Category rows save their inner list's scroll
         * state under the category id in the list tag, so the position is restored when that
         * category is bound again.
         */
        @Override
        public void onViewRecycled(BaseViewHolder holder) {
            if (holder instanceof EmptyCategoryViewHolder) {
                ((EmptyCategoryViewHolder) holder).release();
            } else if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                RecyclerView.LayoutManager layoutManager = categoryHolder.listView.getLayoutManager();
                Objects.requireNonNull(layoutManager);
                Parcelable state = layoutManager.onSaveInstanceState();
                // The key is the list tag, the id of the category last bound to this row.
                savedLayoutStates.put((String) categoryHolder.getListTag(), state);
            }
            super.onViewRecycled(holder);
        }

        /**
         * Replaces the adapter's list with a copy of the view model's current categories, so later
         * changes to the view model's list do not change positions until the next update. With the
         * view model gone, the problem is logged and the old list kept.
         */
        public void updateItems() {
            if (viewModel == null) {
                CrashReporter.logException(new IllegalStateException("View model destroyed already"));
                return;
            }

            List<CategoryViewItem> items = (List) viewModel.getCategories().getValue();
            // The view model's list has to be non-null here.
            ArrayList<CategoryViewItem> models = new ArrayList<>(items.size());
            models.addAll(items);
            Logger.info("LandscapeOrganizer::CategoryAdapter", "updateItems: categories before %d, after %d", categories.size(), items.size());

            this.categories = models;
        }

        /**
         * Searches the adapter's own copy, so the index matches what the outer list currently
         * shows.
         */
        public int indexOfCategory(String id) {
            return CollectionUtils.indexOf(categories, new CollectionUtils.Predicate<CategoryViewItem>() {
                @Override
                protected boolean test() {
                    return ((CategoryViewItem) item).id.equals(id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        /**
         * Stable ids come from each category's hashId, so a category keeps its id when the list is
         * reordered.
         */
        @Override
        public long getItemId(int position) {
            return categories.get(position).hashId();
        }

        /**
         * Records banner holders, then binds according to the holder's class. Category rows
         * restore their saved inner scroll state before bindItem runs, so bindItem's own scroll
         * replay can still override it.
         */
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            if (holder instanceof EmptyCategoryViewHolder) {
                // The map keeps the last holder bound at each position; older entries are
                // overwritten and never removed here.
                bannerHolders.put(position, (EmptyCategoryViewHolder) holder);
            }
            // Holders whose view type is 0 get no binding beyond the banner bookkeeping above.
            if (holder.getViewType() == 0) return;

            if (holder instanceof CurrentLandscapeCategoryViewHolder) {
                ((CurrentLandscapeCategoryViewHolder)holder).bind(viewModel.currentLandscapeState.getValue());
                return;
            }

            if (holder instanceof CreateLandscapeViewHolder) {
                ((CreateLandscapeViewHolder)holder).bind();
                return;
            }

            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                String pointerId = categories.get(position).id;
                // The saved state is keyed by category id, so the position restored is the one
                // this category last had, whichever row held it.
                if (savedLayoutStates.containsKey(pointerId)) {
                    RecyclerView.LayoutManager layoutManager = categoryHolder.listView.getLayoutManager();
                    Objects.requireNonNull(layoutManager);
                    layoutManager.onRestoreInstanceState(savedLayoutStates.get(pointerId));
                }
            }

            // Ordinary category rows and other LandscapeItemViewHolder types are bound with their
            // position and category.
            if (holder instanceof LandscapeItemViewHolder) {
                ((LandscapeItemViewHolder) holder).bindItem(position, categories.get(position));
            }
        }
    }

    /**
     * Callback used by forEachBannerPosition, taking one banner row index per call.
     */
    private interface ItemConsumer<T> {
        void accept(T t);
    }
}
