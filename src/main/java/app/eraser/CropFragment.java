/*
 * Preview fragment that passes "CropFragment" to its base and selects crop preview mode.
 */
package app.eraser;

public final class CropFragment extends ValdeRoPreviewFragment {
	public CropFragment() {
		super("CropFragment");
		setMode(ValdeRoPreviewFragment.PreviewMode.MODE_CROP);
	}
}
