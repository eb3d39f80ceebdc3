/*
 * Preview screen for the eraser that fixes its mode to MODE_PREVIEW.
 */
package app.eraser;

public class EditorPreviewFragment extends ValdeRoPreviewFragment {
    public EditorPreviewFragment() {
        super("EditorPreviewFragment");
        setMode(PreviewMode.MODE_PREVIEW);
    }
}
