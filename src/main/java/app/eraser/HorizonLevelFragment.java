package app.eraser;

/**
 * Preview fragment fixed to horizon level mode: the user drags the horizon over the photo, and the
 * level goes into the landscape manifest.
 */
public final class HorizonLevelFragment extends ValdeRoPreviewFragment {
    public HorizonLevelFragment() {
        super("HorizonLevelFragment");
        setMode(PreviewMode.MODE_HORIZON_LEVEL);
    }
}
