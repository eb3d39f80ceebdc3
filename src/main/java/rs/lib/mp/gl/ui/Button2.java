package rs.lib.mp.gl.ui;

import app.tooltip.Control;
import controls.SetupRegistry;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.pixi.DisplayEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.PixiStage;
import text2.FontStyle;
import text2.TextField;
import text2.TextFieldFactory;

/**
 * A GL button: an icon and a label in a row inside paddings, over the control's skin; pressed
 * while touched, it acts (onAction, then pressSignal) when the touch is released on it. Its size
 * is buttonWidth x buttonHeight where given, else its content and paddings, at least minWidth x
 * minHeight. Written in Java so that Kotlin callers may use both button.label and
 * button.getLabel().
 */
public class Button2 extends Control {
    public static final int ICON_LEFT = 1;
    public static final int ICON_RIGHT = 2;

    /** Told when the button acts. */
    public final EventSignal<Event> pressSignal = new EventSignal<>();
    public static final int STATE_UP = 1;
    public static final int STATE_DOWN = 2;
    /** Told when the button is pressed (state STATE_DOWN) or released (STATE_UP). */
    public final EventSignal<Event> stateChangeEvent = new EventSignal<>();
    private int tintAlpha;
    private TextField label;
    private FontStyle labelFont;
    private DisplayObject icon;
    private DisplayObject highlight;
    private int iconPosition = ICON_LEFT;
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;
    private float gap;
    private float iconPadding;
    private float iconMargin;
    private float buttonWidth = Float.NaN;
    private float buttonHeight = Float.NaN;
    private String alphaProperty;
    private String colorProperty;
    private boolean transparent;
    private boolean useHandCursor;
    private boolean sizeToContent;
    private int backgroundColor = -1;
    private String pressedEffect;
    private String hoverEffect;
    private float maxLabelWidth = Float.NaN;

    public Button2() {
        setInteractive(true);
        // Sized from the start (as a group is), so that its first validation lays it out and it
        // takes the size of its icon and label.
        setSize(0f, 0f);
    }

    public EventSignal<Event> getActionEvent() {
        return pressSignal;
    }

    public EventSignal<Event> getOnPress() {
        return pressSignal;
    }

    /** What the button does when pressed; subclasses act here. */
    protected void onAction() {
    }

    @Override
    protected void doMotion(DisplayEvent event) {
        int type = event.getType2();
        if (type == 0) {
            setPressed(true);
        } else if (type == 1) {
            if (!isPressed()) return;
            setPressed(false);
            if (!isEnabled()) return;
            onAction();
            pressSignal.dispatch(null);
        }
    }

    public TextField getLabel() {
        return label;
    }

    public void setLabel(TextField value) {
        if (label == value) return;
        if (label != null && label.parent == this) removeChild(label);
        label = value;
        if (value != null && !Float.isNaN(maxLabelWidth)) value.setMaxWidth(maxLabelWidth);
        if (value != null) addChild(value);
        invalidate();
    }

    public TextField getTextField() {
        return label;
    }

    /** The label, made with the label font when the button has none yet. */
    public TextField requireTextField() {
        if (label == null) {
            FontStyle style = labelFont != null ? labelFont : new FontStyle("sans-serif", 16);
            setLabel(TextFieldFactory.INSTANCE.createTextField(style));
        }
        return label;
    }

    public void setText(String text) {
        requireTextField().setText(text);
        invalidate();
    }

    public void setLabelFont(FontStyle value) {
        labelFont = value;
        if (label != null) {
            label.setStyle(value);
            invalidate();
        }
    }

    public void setFontStyle(FontStyle value) {
        setLabelFont(value);
    }

    public DisplayObject getIcon() {
        return icon;
    }

    public void setIcon(DisplayObject value) {
        if (icon == value) return;
        if (icon != null && icon.parent == this) removeChild(icon);
        icon = value;
        if (value != null) addChild(value);
        invalidate();
    }

    /** The same as setIcon: a button's picture is its icon. */
    public void add(DisplayObject value) {
        setIcon(value);
    }

    public int getIconPosition() { return iconPosition; }
    public void setIconPosition(int value) { iconPosition = value; invalidate(); }
    public void setIconPadding(float value) { iconPadding = value; invalidate(); }
    public void setIconMargin(float value) { iconMargin = value; invalidate(); }
    public void setPaddingLeft(float value) { paddingLeft = value; invalidate(); }
    public void setPaddingRight(float value) { paddingRight = value; invalidate(); }
    public void setPaddingTop(float value) { paddingTop = value; invalidate(); }
    public void setPaddingBottom(float value) { paddingBottom = value; invalidate(); }
    public void setGap(float value) { gap = value; invalidate(); }
    public float getButtonWidth() { return buttonWidth; }
    public void setButtonWidth(float value) { buttonWidth = value; invalidate(); }
    public float getButtonHeight() { return buttonHeight; }
    public void setButtonHeight(float value) { buttonHeight = value; invalidate(); }
    public void setIconSpacing(float value) { setIconMargin(value); }

    /** The skin shown over the up skin while the button is pressed. */
    public void setHighlight(DisplayObject value) {
        setFocusSkin(value);
    }

    /** The names of the skin's properties that the button's state drives (null for none). */
    public String getAlphaProperty() { return alphaProperty; }
    public void setAlphaProperty(String value) { alphaProperty = value; }
    public String getColorProperty() { return colorProperty; }
    public void setColorProperty(String value) { colorProperty = value; }
    public void bindProperty(String value) { setAlphaProperty(value); }
    public void bindExtraProperty(String value) { setColorProperty(value); }

    public boolean getTransparent() { return transparent; }
    public void setTransparent(boolean value) { transparent = value; }
    public boolean getUseHandCursor() { return useHandCursor; }
    public void setUseHandCursor(boolean value) { useHandCursor = value; }

    /** True: the button takes its content's size and paddings, whatever buttonWidth/Height say. */
    public boolean getSizeToContent() { return sizeToContent; }
    public void setSizeToContent(boolean value) { sizeToContent = value; invalidate(); }
    public boolean getAutoSize() { return sizeToContent; }
    public void setAutoSize(boolean value) { setSizeToContent(value); }
    public void setExpandable(boolean value) { setSizeToContent(value); }

    /** A flat button shows no background of its own: a transparent one. */
    public boolean isFlat() { return transparent; }
    public void setFlat(boolean value) { setTransparent(value); }

    private boolean focusable;
    private boolean autoDisabledColor;
    /** Whether the button takes the focus of a remote's keys (on TV). */
    public boolean isFocusable() { return focusable; }
    public void setFocusable(boolean value) { focusable = value; }
    /** Whether the button shows itself dimmed while disabled. */
    public boolean getAutoDisabledColor() { return autoDisabledColor; }
    public void setAutoDisabledColor(boolean value) { autoDisabledColor = value; }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        if (autoDisabledColor) setAlpha(value ? 1f : 0.5f);
    }

    /** The alpha (0-255) of the tint colour over the pressed button; 0 for no tint. */
    public int getTintAlpha() { return tintAlpha; }
    public void setTintAlpha(int value) { tintAlpha = value; }

    public int getState() { return isPressed() ? STATE_DOWN : STATE_UP; }

    /** The colour of the skin behind the content; 0 with transparent for none. */
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int value) {
        backgroundColor = value;
        if (getDefaultSkin() != null) getDefaultSkin().setColor(value);
    }

    /** How the pressed state shows: "alpha" dims the button while it is pressed. */
    public void setPressedEffect(String value) { pressedEffect = value; }

    /** How a pointer hovering over the button shows (touch screens have no hover). */
    public void setHoverEffect(String value) { hoverEffect = value; }

    /** The widest that the label may grow, in pixels; longer text wraps. */
    public float getMaxLabelWidth() { return maxLabelWidth; }
    public void setMaxLabelWidth(float value) {
        maxLabelWidth = value;
        if (label != null) label.setMaxWidth(value);
        invalidate();
    }

    @Override
    public void setPressed(boolean value) {
        boolean changed = value != isPressed();
        super.setPressed(value);
        if ("alpha".equals(pressedEffect)) setAlpha(value || (autoDisabledColor && !isEnabled()) ? 0.5f : 1f);
        if (changed) stateChangeEvent.dispatch(new Event(Event.create()));
    }

    /** Makes the label, so that its text may be set before the first layout. */
    public void prepare() {
        requireTextField();
    }

    /**
     * Prepares the label and gives the button the setup that the stage's render configuration has
     * for its class and style name (its name).
     */
    public void setup() {
        prepare();
        PixiStage stage = getStage() != null ? getStage() : PixiStage.findShared();
        if (stage == null) return;
        Object config = stage.getSceneTracker().getRenderConfig();
        // A skin that the button's maker gave it before (the alarm prompt's colour sheets) stays.
        DisplayObject skin = getDefaultSkin();
        if (config instanceof SetupRegistry) ((SetupRegistry) config).configure(this);
        if (skin != null) setUpSkin(skin);
    }

    @Override
    protected DisplayObject selectSkin() {
        if (isPressed() && getFocusedSkin() != null) return getFocusedSkin();
        return super.selectSkin();
    }

    @Override
    protected void doLayout() {
        float iconWidth = icon != null && icon.isVisible() ? DisplayUtil.INSTANCE.getWidthOf(icon) + iconPadding * 2 : 0f;
        float iconHeight = icon != null && icon.isVisible() ? DisplayUtil.INSTANCE.getHeightOf(icon) + iconPadding * 2 : 0f;
        boolean hasLabel = label != null && label.isVisible() && !label.getText().isEmpty();
        float labelWidth = hasLabel ? label.getWidth() : 0f;
        float labelHeight = hasLabel ? label.getHeight() : 0f;
        float between = iconWidth > 0 && hasLabel ? gap + iconMargin : 0f;
        float contentWidth = iconWidth + between + labelWidth;
        float contentHeight = Math.max(iconHeight, labelHeight);
        float w = !sizeToContent && !Float.isNaN(buttonWidth) ? buttonWidth : paddingLeft + contentWidth + paddingRight;
        float h = !sizeToContent && !Float.isNaN(buttonHeight) ? buttonHeight : paddingTop + contentHeight + paddingBottom;
        if (!Float.isNaN(getMinWidth())) w = Math.max(w, getMinWidth());
        if (!Float.isNaN(getMinHeight())) h = Math.max(h, getMinHeight());
        float x = paddingLeft + (w - paddingLeft - paddingRight - contentWidth) / 2f;
        float top = paddingTop;
        float innerHeight = h - paddingTop - paddingBottom;
        boolean iconFirst = iconPosition != ICON_RIGHT;
        if (icon != null && iconWidth > 0 && iconFirst) {
            icon.setX(x + iconPadding);
            icon.setY(top + (innerHeight - iconHeight) / 2f + iconPadding);
            x += iconWidth + between;
        }
        if (hasLabel) {
            label.setX(x);
            label.setY(top + (innerHeight - labelHeight) / 2f);
            x += labelWidth + between;
        }
        if (icon != null && iconWidth > 0 && !iconFirst) {
            icon.setX(x + iconPadding);
            icon.setY(top + (innerHeight - iconHeight) / 2f + iconPadding);
        }
        setSize(w, h);
        super.doLayout();
    }
}
