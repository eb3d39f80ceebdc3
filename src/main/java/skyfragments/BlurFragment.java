package skyfragments;

import app.eraser.ValdeRoPreviewFragment;

/**
 * Preview fragment fixed to blur mode: the sky edge (outline) of the photo landscape, shown with
 * the manifest's mask blur.
 */
public final class BlurFragment extends ValdeRoPreviewFragment {
    public BlurFragment() {
        super("BlurFragment");
        setMode(PreviewMode.MODE_BLUR);
    }
}
