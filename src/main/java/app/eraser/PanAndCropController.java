/*
 * Drives a CropImageView for the host fragment's photo and keeps the crop for each screen
 * orientation (pivot and undisclosed size) in the landscape manifest. onViewCreated wires the view
 * and buttons and must run before onPhotoLoaded, which snapshots the stored portrait and landscape
 * entries and then hands the photo to the view. On a configuration change the crop is saved under
 * the old orientation index before switching, and the new orientation's saved crop is then
 * applied. Stored crops are written to a copy of the manifest that is set back on the
 * LandscapeInfo. The rotate buttons turn the default view by 90 degrees and clear the stored crop.
 */
package app.eraser;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.util3.Utils;

import i18n.Strings;

import photo.PhotoData;

import log.Logger;

import app.core2.Config;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.lib.mp.model.landscape.LandscapeManifest.OrientationInfo;
import yo.lib.mp.model.landscape.LandscapeViewManifest;
import yo.valdero.core.editor.CropImageView;

/**
 * Operates the photo crop view: panning, scaling and rotating the landscape
 * for the current screen orientation.
 */
public class PanAndCropController {
	/**
	 * Supplies activity, resources, photo data and hint display; photo data is read through it on
	 * each call, not cached here.
	 */
	private final ValdeRoBaseFragment host;

	/**
	 * Null before onViewCreated and after detachCropView; onStop, onPhotoLoaded, setEditable,
	 * setFrameVisible and recyclePhoto guard against that.
	 */
	private CropImageView cropView;

	// orientation view rotation buttons
	private View leftButton;
	private View rightButton;
	/**
	 * Read only in onViewCreated, where it sets the visibility of both rotate buttons.
	 */
	private boolean leftButtonVisible = true;

	private Handler handler;

	/**
	 * Index from orientationToIndex: 1 portrait, 2 landscape, 0 for any other value; also the key
	 * into the manifest's orientation entries.
	 */
	private int currentOrientation;

	private ViewGroup previewContainer;

	private View guideSection;

	private Button actionButton;

	// selects the accept or the forward menu and button text
	private boolean finalStep;
	/**
	 * Holds -1 until updateActionButton first runs in onViewCreated.
	 */
	private int menuResId = -1;

	/**
	 * Null until onPhotoLoaded; hasOrientationChanges reports false while it is null.
	 */
	private OrientationSnapshot orientationSnapshot;
	private boolean cropEnabled = true;
	// true: a loaded photo is fitted to the frame afresh instead of taking its stored orientation info
	private boolean autoFit;

	public PanAndCropController(ValdeRoBaseFragment host) {
		this.host = host;
	}

	private Activity getActivity() {
		return host.getActivity();
	}

	private PhotoData getPhotoData() {
		return host.getPhotoData();
	}

	private Resources getResources() {
		return host.getResources();
	}

	/**
	 * Uses actionButton without a check, so it can only run after onViewCreated.
	 */
	private void updateActionButton() {
		if (finalStep) {
			menuResId = R.menu.sky_eraser_accept;
			actionButton.setText(Strings.accept());
		} else {
			menuResId = R.menu.sky_eraser_forward;
			actionButton.setText(Strings.translate("Next"));
		}
	}

	/**
	 * When no entry is available, the crop view keeps whatever info it already has.
	 */
	private void applyOrientationInfo() {
		Logger.log("PanAndCropController", "applyLandscapeOrientationInfo");
		OrientationInfo orientationInfo = getLandscapeOrientationInfo();
		if (orientationInfo == null) {
			Logger.log("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
			return;
		}
		cropView.setLandscapeOrientationInfo(orientationInfo);
	}

	/**
	 * Returns null without photo data; otherwise the manifest's entry for currentOrientation,
	 * which may itself be null.
	 */
	private LandscapeManifest.OrientationInfo getLandscapeOrientationInfo() {
		if (getPhotoData() == null) {
			Logger.log("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
			return null;
		}
		LandscapeInfo landscapeInfo = getPhotoData().landscapeInfo;
		LandscapeManifest manifest = landscapeInfo.getManifest();
		return manifest.getOrientationInfo(currentOrientation);
	}

	// direction: 0 rotates left, 1 rotates right
	private void rotateView(int direction) {
		// Example: direction 1 gives diff 90; any value other than 0 or 1 gives 0, so the view is
		// not turned but the crop is still reset.
		int diff = direction == 0 ? -90 : (direction == 1 ? 90 : 0);
		LandscapeManifest manifest = getPhotoData().landscapeInfo.getManifest();
		LandscapeViewManifest view = manifest.getDefaultView();
		view.rotate(diff);
		view.resetHorizonLevel();

		cropView.setPhotoRotation(view.getRotation());

		// Stored crops belong to the old rotation, so they are cleared and the photo is set again
		// from photoBitmap to be fitted afresh.
		resetPivotAndScale();
		cropView.setPhoto(getPhotoData().photoBitmap, currentOrientation);
	}

	private void resetPivotAndScale() {
		Logger.log("PanAndCropController", "resetPivotAndScale");
		// The info's manifest is sealed: a copy is reset and assigned back.
		LandscapeInfo info = getPhotoData().landscapeInfo;
		LandscapeManifest manifest = info.getManifest().copy();
		manifest.resetDisplayModeParams();
		info.setManifest(manifest);
		// Null makes the crop view fit the photo afresh, as autoFit does in onPhotoLoaded.
		cropView.setLandscapeOrientationInfo(null);
	}

	private void applyOrientation(int index) {
		Logger.log("PanAndCropController", "setCurrentOrientation: orientation=%d", index);
		// The field and the view are updated together so later manifest lookups and the view use
		// the same index.
		currentOrientation = index;
		cropView.setCurrentOrientation(index);
	}

	private void showHint() {
		String guide = Strings.translate("Arrange the landscape on the screen") + "\n" + Strings.translate("Zoom with your fingers");
		host.showPermanentHint((ViewGroup)guideSection, guide);
	}

	public void storeOrientationParams() {
		Logger.log("PanAndCropController", "storeOrientationParams: orientation=%d", currentOrientation);
		// Before the view is ready its pivot and size are not usable, so nothing is stored.
		boolean setupFinished = cropView.isReady();
		if (!setupFinished) {
			// the crop view is not set up yet
			Logger.log("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
			return;
		}

		LandscapeInfo landscapeInfo = getPhotoData().landscapeInfo;

		PointF pivot = cropView.getPhotoPivot();
		// Clamps the pivot's y to getPhotoData().cropMode; for example a y of 1001 against 1000 is
		// stored as 1000.
		if (pivot.y > getPhotoData().cropMode) {
			Logger.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", pivot.y, getPhotoData().cropMode);
			pivot.y = getPhotoData().cropMode;
		}

		rs.lib.mp.pixi.Point2 undisclosedSize = cropView.getUndisclosedSize();
		// Same clamp for the undisclosed width against getPhotoData().rotation.
		if (undisclosedSize.getX() > getPhotoData().rotation) {
			Logger.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!", undisclosedSize.getX(), getPhotoData().rotation);
			undisclosedSize.setX(getPhotoData().rotation);
		}

		if (Config.debugMode) {
			float scale = cropView.getPhotoScale();
		}

		// A new entry holding the pivot and undisclosed size replaces the current orientation's
		// entry.
		LandscapeManifest.OrientationInfo orientationInfo = new OrientationInfo();
		orientationInfo.setPivot(new rs.lib.mp.pixi.Point3(pivot.x, pivot.y));
		orientationInfo.setUndisclosedSize(undisclosedSize);

		LandscapeManifest manifest = landscapeInfo.getManifest();
		LandscapeManifest manifestCopy = manifest.copy();

		// check that the manifest copy matches the original
		if (Config.logEnabled) {
			String orientationPropContent = manifest.toString();
			String orientationPropContentCopy = manifestCopy.toString();
			// With logging on, a copy whose text form differs from the original throws
			// IllegalStateException instead of being saved.
			if (!Utils.equalsNullSafe(orientationPropContent, orientationPropContentCopy)) {
				throw new IllegalStateException("manifests mismatch");
			}
		}

		// Written under the current index, so callers must store before currentOrientation
		// changes.
		manifestCopy.setOrientationInfo(currentOrientation, orientationInfo);
		landscapeInfo.setManifest(manifestCopy);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Order matters: the crop is saved under the old index before applyOrientation switches
		// it, then the new orientation's saved crop is applied.
		storeOrientationParams();
		applyOrientation(orientationToIndex(newConfig.orientation));
		applyOrientationInfo();
	}

	/**
	 * Must run before onPhotoLoaded and any setFinalStep change, which use actionButton without a
	 * null check.
	 */
	public void onViewCreated(View v) {
		cropView = (CropImageView)v.findViewById(R.id.editor_view);
		// Applies an editable state set through setEditable before the view existed.
		cropView.setCropEnabled(cropEnabled);
		handler = new Handler();

		// Takes the starting orientation from the current resources so storeOrientationParams has
		// an index before any change.
		applyOrientation(orientationToIndex(getResources().getConfiguration().orientation));

		previewContainer = (ViewGroup)v.findViewById(R.id.preview_container);
		cropView.setCropEventListener(new CropImageView.CropEventListener() {
			@Override
			public void onCropReady() {

			}

			@Override
			public void onCropChanged() {
				// Any crop change by the user hides the hint.
				PanAndCropController.this.onCropEvent();
			}
		});

		guideSection = v.findViewById(R.id.guide_section);

		leftButton = v.findViewById(R.id.rotate_left);
		leftButton.setOnClickListener(view -> onRotateLeftClicked(view));
		leftButton.setVisibility(leftButtonVisible ? View.VISIBLE : View.INVISIBLE);
		rightButton = v.findViewById(R.id.rotate_right);
		rightButton.setOnClickListener(view -> onRotateRightClicked(view));
		// The right button also follows leftButtonVisible.
		rightButton.setVisibility(leftButtonVisible ? View.VISIBLE : View.INVISIBLE);

		actionButton = (Button)v.findViewById(R.id.button);
		updateActionButton();
	}

	public void onStop() {
		if (cropView != null) {
			cropView.releaseHud();
		}
	}

	public void setFinalStep(boolean isFinal) {
		// No-op when unchanged; a change before onViewCreated would reach actionButton while it is
		// null.
		if (isFinal == finalStep) return;
		this.finalStep = isFinal;
		updateActionButton();
	}

	private int orientationToIndex(int orientation) {
		// Example: ORIENTATION_LANDSCAPE gives 2, ORIENTATION_PORTRAIT gives 1, anything else 0.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : (orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0);
	}

	private void onCropEvent() {
		host.hideHint();
	}

	public void onPhotoLoaded(PhotoData data, Bitmap croppedBitmap) {
		LandscapeManifest manifest = data.landscapeInfo.getManifest();
		LandscapeViewManifest view = manifest.getDefaultView();

		// Snapshots the portrait (1) and landscape (2) entries as they were at load; a missing
		// entry stays null.
		LandscapeManifest.OrientationInfo portraitOrientationInfo = manifest.getOrientationInfo(1);
		LandscapeManifest.OrientationInfo rotatedPortraitOrientationInfo = portraitOrientationInfo != null ? portraitOrientationInfo.copy() : null;
		LandscapeManifest.OrientationInfo landscapeOrientationInfo = manifest.getOrientationInfo(2);
		LandscapeManifest.OrientationInfo rotatedLandscapeOrientationInfo = landscapeOrientationInfo != null ? landscapeOrientationInfo.copy() : null;
		orientationSnapshot = new OrientationSnapshot(rotatedPortraitOrientationInfo, rotatedLandscapeOrientationInfo);

		actionButton.setVisibility(View.VISIBLE);
		// Invalidates the options menu so it is rebuilt now that the photo is loaded.
		getActivity().invalidateOptionsMenu();

		if (cropView != null) {
			// With autoFit the stored entry is ignored and the view fits the photo afresh;
			// otherwise the saved crop for the current orientation is applied before the photo is
			// set.
			if (autoFit) cropView.setLandscapeOrientationInfo(null); else
			applyOrientationInfo();
			cropView.setRealPhotoSampleSize(data.sampleSize);
			cropView.setPhotoRotation(view.getRotation());
			cropView.setPhoto(croppedBitmap, currentOrientation);
			// The arrange-and-zoom hint is shown only when cropping is enabled.
			if (cropEnabled) {
				showHint();
			}
		}
	}

	private void onRotateRightClicked(View view) {
		rotateView(1);
	}

	private void onRotateLeftClicked(View view) {
		rotateView(0);
	}

	public int getMenuResId() {
		return menuResId;
	}

	public boolean hasOrientationChanges() {
		// True only when a snapshot exists and at least one of the two entries no longer matches
		// it.
		return orientationSnapshot != null && !orientationSnapshot.differsFrom(getPhotoData().landscapeInfo);
	}

	private class OrientationSnapshot {
		// copies of the orientation info taken when the photo was loaded
		private LandscapeManifest.OrientationInfo rotatedPortrait;

		private LandscapeManifest.OrientationInfo rotatedLandscape;

		public OrientationSnapshot(LandscapeManifest.OrientationInfo rotatedPortrait, LandscapeManifest.OrientationInfo rotatedLandscape) {
			this.rotatedPortrait = rotatedPortrait;
			this.rotatedLandscape = rotatedLandscape;
		}

		/**
		 * Returns true only when both the portrait and the landscape entries equal the snapshot;
		 * hasOrientationChanges negates the result.
		 */
		public boolean differsFrom(LandscapeInfo landscapeInfo) {
			LandscapeManifest manifest = landscapeInfo.getManifest();
			LandscapeManifest.OrientationInfo portrait = manifest.getOrientationInfo(1);
			LandscapeManifest.OrientationInfo landscape = manifest.getOrientationInfo(2);
			return sameOrientation(portrait, rotatedPortrait) && sameOrientation(landscape, rotatedLandscape);
		}

		private boolean sameOrientation(OrientationInfo o1, OrientationInfo o2) {
			// Two nulls count as equal; a null and a non-null never do.
			return o1 == null && o2 == null || o1 != null && o1.equals(o2);
		}
	}

	public void detachCropView() {
		// Afterwards the null-checked methods do nothing.
		cropView = null;
	}

	public void setLeftButtonVisible(boolean visible) {
		// Takes effect only if called before onViewCreated.
		leftButtonVisible = visible;
	}

	public void setAutoFit(boolean value) {
		// Read when the next photo is loaded.
		autoFit = value;
	}

	public void setEditable(boolean value) {
		// Kept so onViewCreated and onPhotoLoaded can apply it when the view is not there yet.
		cropEnabled = value;
		if (cropView != null) cropView.setCropEnabled(value);
	}

	public void setFrameVisible(boolean value) {
		if (cropView != null) cropView.setFrameVisible(value);
	}

	public void recyclePhoto() {
		if (cropView != null) cropView.recyclePhoto();
	}

	public void setSkyBackground(boolean value) {
		// Unlike the other view setters, this one needs the crop view to be present.
		cropView.setSkyColorBackground(value);
	}
}
