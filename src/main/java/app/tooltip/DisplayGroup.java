package app.tooltip;

import java.util.ArrayList;

import app.graphics.Bounds;
import app.graphics.Frame;
import app.graphics.Transformer;
import layout.LayoutContainer;
import rs.lib.mp.gl.display.LayoutBox;
import rs.lib.mp.pixi.DisplayObject;

/**
 * A container whose children its layout places (a HorizontalLayout, a VerticalLayout...). With
 * auto layout on it takes the size of what the layout fills; otherwise the layout fills the size
 * it was given. Adding a child lays it out anew. Written in Java so that Kotlin callers may use both
 * group.layout and group.getLayout().
 */
public class DisplayGroup extends LayoutContainer {
    private Transformer layout;
    private boolean autoLayout;
    private final Frame frame = new Frame();
    private Bounds bounds = new Bounds();

    public DisplayGroup() {
        this(null);
    }

    public DisplayGroup(Transformer layout) {
        this.layout = layout;
        setSize(0f, 0f);
    }

    public Transformer getLayout() {
        return layout;
    }

    public void setLayout(Transformer value) {
        layout = value;
        invalidate();
    }

    public boolean isAutoLayout() {
        return autoLayout;
    }

    public void setAutoLayout(boolean value) {
        if (autoLayout == value) return;
        autoLayout = value;
        invalidate();
    }

    public void setClipping(boolean value) {
        setClipToBounds(value);
    }

    /** Lays out this group and every layout box in it anew. */
    public void invalidateAll() {
        for (DisplayObject child : getChildren()) {
            if (child instanceof LayoutBox) {
                ((LayoutBox) child).invalidate();
            }
        }
        invalidate();
    }

    @Override
    public void addChild(DisplayObject child) {
        super.addChild(child);
        invalidate();
    }

    @Override
    public void addChildAt(DisplayObject child, int index) {
        super.addChildAt(child, index);
        invalidate();
    }

    @Override
    public void removeChild(DisplayObject child) {
        super.removeChild(child);
        invalidate();
    }

    @Override
    protected void doLayout() {
        if (layout == null) return;
        for (DisplayObject child : getChildren()) {
            if (child instanceof LayoutBox) {
                ((LayoutBox) child).validate();
            }
        }
        frame.x = 0f;
        frame.y = 0f;
        frame.width = autoLayout ? 0f : getWidth();
        frame.height = autoLayout ? 0f : getHeight();
        // An auto-laid-out group lays out, and takes the size of, only the children it shows.
        ArrayList<DisplayObject> items = new ArrayList<>(getChildren());
        if (autoLayout) items.removeIf(child -> !child.isVisible());
        bounds = layout.transform(items, frame, bounds);
        // The layouts give the sizes they resolved against the frame as left and top: against the
        // empty frame, the content's size (right and bottom), but 0 where an empty layout gives -1.
        if (autoLayout) {
            setSize(bounds.left, bounds.top);
        }
    }
}
