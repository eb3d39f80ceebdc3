package app.tooltip;

import app.graphics.HorizontalLayout;
import rs.lib.mp.pixi.DisplayObject;
import text2.TextField;

/**
 * A label of a tooltip or a panel: an optional icon and a text field in a row, the group taking
 * their size. Written in Java so that Kotlin callers may use both label.text and
 * label.setText(s).
 */
public class TooltipLabel extends DisplayGroup {
    private final DisplayObject icon;
    private final TextField textField;
    private float minHeight = Float.NaN;

    public TooltipLabel(TextField textField) {
        this(null, textField);
    }

    public TooltipLabel(DisplayObject icon, TextField textField) {
        super(new HorizontalLayout());
        this.icon = icon;
        this.textField = textField;
        setAutoLayout(true);
        if (icon != null) addChild(icon);
        addChild(textField);
    }

    public DisplayObject getIcon() {
        return icon;
    }

    public TextField getTextField() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String value) {
        textField.setText(value == null ? "" : value);
        invalidate();
    }

    /** The space between the icon and the text. */
    public void setGap(float value) {
        ((HorizontalLayout) getLayout()).setItemSpacing(value);
        invalidate();
    }

    public float getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(float value) {
        minHeight = value;
        invalidate();
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        if (!Float.isNaN(minHeight) && getHeight() < minHeight) {
            setSize(getWidth(), minHeight);
        }
    }
}
