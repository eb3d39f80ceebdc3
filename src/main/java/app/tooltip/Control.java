package app.tooltip;

import layout.LayoutContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;

/**
 * A user interface control: a layout container with a skin behind its content. The skin shown is
 * the one selectSkin picks for the control's state (the focus skin while focused, else the up
 * skin); it and the content take the control's size, which around an auto-laid-out group is the
 * group's with the paddings. Written in Java so that Kotlin callers may use both control.minWidth
 * and control.setMinWidth(v).
 */
public class Control extends LayoutContainer {
    private DisplayObject upSkin;
    private DisplayObject focusSkin;
    private DisplayObject highlightSkin;
    private DisplayObject shownSkin;
    private DisplayObjectContainer content;
    private boolean pressed;
    private boolean focused;
    private boolean enabled = true;
    private float minWidth = Float.NaN;
    private float minHeight = Float.NaN;
    private float maxWidth = Float.NaN;
    private int focusedColor = 0xffffff;
    private float paddingHorizontal;
    private float paddingVertical;

    public Control() {
    }

    /** A control showing the given content. */
    public Control(DisplayObjectContainer content) {
        setContent(content);
        // Sized from the start, so that it is laid out (a box never sized is not) and takes the group's size.
        if (content instanceof DisplayGroup && ((DisplayGroup) content).isAutoLayout()) setSize(0f, 0f);
    }

    public DisplayObject getDefaultSkin() {
        return upSkin;
    }

    public void setUpSkin(DisplayObject value) {
        upSkin = value;
        updateSkin();
    }

    public void setSkin(DisplayObject value) {
        setUpSkin(value);
    }

    public void applySkin(DisplayObject value) {
        setUpSkin(value);
    }

    public DisplayObject getFocusedSkin() {
        return focusSkin;
    }

    public void setFocusSkin(DisplayObject value) {
        focusSkin = value;
        updateSkin();
    }

    public DisplayObject getSkin() {
        return shownSkin;
    }

    /** The skin shown while the control is pressed. */
    public void setHighlight(DisplayObject value) {
        highlightSkin = value;
        updateSkin();
    }

    public void setFocus(DisplayObject value) {
        setFocusSkin(value);
    }

    /** The skin for the present state; subclasses choose among theirs. */
    protected DisplayObject selectSkin() {
        if (pressed && highlightSkin != null) return highlightSkin;
        if (focused && focusSkin != null) return focusSkin;
        return upSkin;
    }

    /** Shows the skin that selectSkin picks, behind everything else. */
    protected void updateSkin() {
        DisplayObject next = selectSkin();
        if (next == shownSkin) return;
        if (shownSkin != null && shownSkin.parent == this) removeChild(shownSkin);
        shownSkin = next;
        if (next != null) addChildAt(next, 0);
        invalidate();
    }

    /** Shows the skin for the present state again, after what selectSkin reads has changed. */
    public void invalidateSkin() {
        updateSkin();
    }

    /** The colour that the control's text takes while it has the focus. */
    public int getFocusedColor() {
        return focusedColor;
    }

    public void setFocusedColor(int value) {
        focusedColor = value;
        invalidate();
    }

    public int getTintColor() {
        return focusedColor;
    }

    public void setTintColor(int value) {
        setFocusedColor(value);
    }

    public DisplayObjectContainer getContent() {
        return content;
    }

    public void setContent(DisplayObjectContainer value) {
        if (content == value) return;
        if (content != null && content.parent == this) removeChild(content);
        content = value;
        if (value != null) addChild(value);
        invalidate();
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean value) {
        if (pressed == value) return;
        pressed = value;
        updateSkin();
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean value) {
        if (focused == value) return;
        focused = value;
        updateSkin();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public float getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(float value) {
        minWidth = value;
        invalidate();
    }

    public float getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(float value) {
        minHeight = value;
        invalidate();
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(float value) {
        maxWidth = value;
        invalidate();
    }

    @Override
    protected void doLayout() {
        if (content instanceof DisplayGroup && ((DisplayGroup) content).isAutoLayout()) {
            DisplayGroup group = (DisplayGroup) content;
            group.validate();
            setSize(group.getWidth() + 2 * paddingHorizontal, group.getHeight() + 2 * paddingVertical);
        }
        float w = getWidth();
        float h = getHeight();
        if (shownSkin != null) DisplayUtil.INSTANCE.setSizeOf(shownSkin, w, h);
        if (content != null) {
            content.setX(paddingHorizontal);
            content.setY(paddingVertical);
            DisplayUtil.INSTANCE.setSizeOf(content, w - 2 * paddingHorizontal, h - 2 * paddingVertical);
        }
    }

    /** Space between the control's left and right edges and its content. */
    public float getPaddingHorizontal() {
        return paddingHorizontal;
    }

    public void setPaddingHorizontal(float value) {
        paddingHorizontal = value;
        invalidate();
    }

    /** Space between the control's top and bottom edges and its content. */
    public float getPaddingVertical() {
        return paddingVertical;
    }

    public void setPaddingVertical(float value) {
        paddingVertical = value;
        invalidate();
    }
}
