/*
 * Drives a widget settings screen where the user picks a preset theme (dark, dark with color,
 * light, and a system theme on API 31 and up) or builds a custom one from an icon style and two
 * color boxes. The host must call setSettings, setDefaultSettings and setNightMode before
 * setupViews, which wires the views and draws both item lists from the default theme. Clicking a
 * preset goes through applyTheme, which writes that preset's values into the shared WidgetConfig,
 * redraws both lists so the highlight follows the choice, and dispatches themeSignal. Clicking an
 * icon style switches to THEME_CUSTOM if needed and dispatches the style name on themeIdSignal
 * instead.
 */
package widget;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import java.util.List;

import app.event.Signal;
import app.util4.ThemeColors;
import app.util4.ContextKt;
import app.util4.DrawableUtils;

import ui.ViewGroupUtils;
import ui.ViewUtils;
import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.view.ColorBoxTextView;

public class WidgetThemePicker {
    /**
     * Receives the icon style name ("color", "colorBright" or "shape") each time an icon style
     * item is clicked.
     */
    public Signal<String> themeIdSignal = new Signal<>();
    /**
     * Receives the chosen mode from applyTheme after the settings and both item lists are updated.
     */
    public Signal<WidgetConfig.ThemeMode> themeSignal = new Signal<>();

    private final Activity activity;
    /**
     * Current mode; it decides which preset or icon item is drawn activated, and setupViews
     * overwrites it from defaultSettings.
     */
    private WidgetConfig.ThemeMode theme = WidgetConfig.ThemeMode.THEME_DARK;
    private ColorBoxTextView backgroundColorBox;
    private ColorBoxTextView textColorBox;
    /**
     * Custom icon style, used for highlighting while the theme is THEME_CUSTOM and as the fallback
     * in getIconStyleName.
     */
    private String iconStyle = "shape";
    private WidgetConfig defaultSettings;
    /**
     * Shared config edited in place by setThemeSettings; it must be set before any theme is
     * applied.
     */
    private WidgetConfig settings;
    /**
     * Only read when drawing the system theme item, so it must be set before setupViews draws the
     * list.
     */
    private boolean nightMode;

    public WidgetThemePicker(Activity activity) {
        this.activity = activity;
    }

    private void openColorPicker(int id) {
        // The background box's id picks backgroundColor; any other id picks textColor.
        int color = id  == R.id.background_color ? settings.backgroundColor : settings.textColor;
        // ORing with 0xff000000 forces full alpha because the alpha slider is hidden, e.g.
        // 0x00303030 becomes 0xff303030. The dialog id is the clicked view's id, and the activity
        // must be a FragmentActivity or the cast fails.
        ColorPickerDialog.newBuilder()
                .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                .setShowAlphaSlider(false)
                .setDialogId(id)
                .setColor(color|0xff000000)
                .show((androidx.fragment.app.FragmentActivity) activity);
    }

    private void populateThemeItems() {
        // Items come from the predefined_themes container; the system theme item sits outside it
        // and is added only on API 31 and up.
        List<ViewGroup> views = ViewGroupUtils.getChildren((ViewGroup) activity.findViewById(R.id.predefined_themes));
        if (Build.VERSION.SDK_INT >= 31) {
            views.add(activity.findViewById(R.id.device_theme_item));
        }
        for (int i = 0; i < views.size(); i++) {
            ViewGroup view = views.get(i);
            View container = view.findViewById(R.id.content_container);
            // Every item's background is reset first so each redraw starts from the plain
            // drawable; the light and system items then tint it.
            container.setBackgroundResource(R.drawable.widget_theme_background);
            view.setOnFocusChangeListener((vw, focus) -> onThemeFocusChanged(view, vw, focus));
            TextView textView = view.findViewById(R.id.text);
            // Each preview shows the sample value 5 formatted by WeatherUtil, in white unless a
            // case below recolors it.
            textView.setText(WeatherUtil.formatTemperature(5, false, true));
            textView.setTextColor(0xffffffff);
            ImageView imageView = view.findViewById(R.id.icon);
            WidgetConfig.ThemeMode themeMode;
            // Item ids map to modes; any other child id throws, so the list may hold only these
            // four items.
            switch (view.getId()) {
                case R.id.dark_theme_item:
                    themeMode = WidgetConfig.ThemeMode.THEME_DARK;
                    ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                    break;
                case R.id.dark_with_color_theme_item: {
                    themeMode = WidgetConfig.ThemeMode.THEME_DARK_COLOR;
                    break;
                }
                case R.id.device_theme_item: {
                    themeMode = WidgetConfig.ThemeMode.THEME_DEVICE;
                    // Resolves the device default DayNight theme's accent, background and primary
                    // text colors to preview the system look.
                    ThemeColors style = ContextKt.obtainThemeStyledAttributes(activity, android.R.style.Theme_DeviceDefault_DayNight, new int[]{
                            android.R.attr.colorAccent,
                            android.R.attr.colorBackground,
                            android.R.attr.textColorPrimary
                    });
                    int background = activity.getResources().getColor(R.color.dynamic_background_color);
                    container.setBackground(DrawableUtils.getTintedDrawable(this.activity, R.drawable.widget_theme_background, background));
                    int textColor = style.textColor;
                    // In night mode the preview text uses the accent color instead of the primary
                    // text color.
                    if (nightMode) {
                        // night mode
                        textColor = style.accentColor;
                    }
                    textView.setTextColor(textColor);
                    break;
                }
                case R.id.light_theme_item:
                    themeMode = WidgetConfig.ThemeMode.THEME_LIGHT;
                    container.setBackground(DrawableUtils.getTintedDrawable(this.activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6")));
                    textView.setTextColor(0xff303030);
                    break;
                default:
                    throw new Error("NOT implemented");
            }
            // The tag stores the mode's value, and only the item matching the current theme is
            // activated.
            view.setTag(themeMode.value);
            view.setActivated(themeMode == theme);
            // Listeners are set again on every redraw, replacing the earlier ones; each lambda
            // captures its own item's mode.
            view.setOnClickListener(v -> onThemeClick(themeMode, v));
            if (themeMode == WidgetConfig.ThemeMode.THEME_DEVICE) {
                // The whole device theme row, not just its item, applies the system theme when
                // tapped.
                activity.findViewById(R.id.device_theme_container).setOnClickListener(v -> onDeviceThemeContainerClick(themeMode, v));
            }
        }
    }

    private void onDeviceThemeContainerClick(WidgetConfig.ThemeMode themeMode, View v) {
        applyTheme(themeMode);
    }

    private void applyTheme(WidgetConfig.ThemeMode themeMode) {
        // Switching to custom keeps the look of the preset being left: from dark the icon style
        // becomes shape, from light it becomes color, and from other modes iconStyle stays as it
        // was.
        if (themeMode == WidgetConfig.ThemeMode.THEME_CUSTOM) {
            // carry the icon style of the current preset over to the custom theme
            if (theme == WidgetConfig.ThemeMode.THEME_DARK) {
                setIconStyle("shape");
            }
            else if (theme == WidgetConfig.ThemeMode.THEME_LIGHT) {
                setIconStyle("color");
            }
        }
        // Settings change before the redraw so the activation checks see the new theme.
        setThemeSettings(themeMode);
        populateThemeItems();
        populateIconColors();
        themeSignal.dispatch(themeMode);
    }

    private void onThemeClick(WidgetConfig.ThemeMode themeMode, View v) {
        applyTheme(themeMode);
    }

    private static void onThemeFocusChanged(ViewGroup viewGroup, View vw, boolean focus) {
        viewGroup.setSelected(focus);
    }

    public void populateIconColors() {
        ViewGroup container = activity.findViewById(R.id.icon_colors_items);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each child must be a ViewGroup with one of the three known ids; any other id throws.
            ViewGroup view = (ViewGroup) container.getChildAt(i);
            View iconParent = view.findViewById(R.id.content_container);
            view.setOnFocusChangeListener((vw, focus) -> onIconFocusChanged(view, vw, focus));
            ImageView iconView = view.findViewById(R.id.icon);
            String style;
            switch (view.getId()) {
                case R.id.color_icon_item:
                    style = "color";
                    // The color and bright color previews sit on a white background, while the
                    // shape preview keeps the default background with a tinted icon.
                    iconParent.setBackground(DrawableUtils.getTintedDrawable(this.activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                    break;
                case R.id.color_bright_icon_item:
                    style = "colorBright";
                    iconParent.setBackground(DrawableUtils.getTintedDrawable(this.activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                    iconView.setImageResource(R.drawable.weather_icons_color_bright_large_10);
                    break;
                case R.id.shape_icon_item:
                    style = "shape";
                    ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                    iconParent.setBackgroundResource(R.drawable.widget_theme_background);
                    break;
                default:
                    throw new Error("NOT implemented");
            }
            // The tag carries the style name that onCustomThemeClicked reads back.
            view.setTag(style);
            view.setOnClickListener(v -> onCustomThemeClicked(view, v));
            // An icon item is activated only under THEME_CUSTOM, so while a preset is chosen none
            // is highlighted.
            boolean activated = theme == WidgetConfig.ThemeMode.THEME_CUSTOM && style.equals(this.iconStyle);
            view.setActivated(activated);
        }
    }

    private static void onIconFocusChanged(ViewGroup view, View vw, boolean focus) {
        view.setSelected(focus);
    }

    private void onCustomThemeClicked(ViewGroup view, View v) {
        String styleName = (String) view.getTag();
        this.iconStyle = styleName;
        // Only leaving a preset needs the settings rewritten and the theme list redrawn to drop
        // the preset's highlight; themeSignal is not dispatched on this path.
        if (this.theme != WidgetConfig.ThemeMode.THEME_CUSTOM) {
            setThemeSettings(WidgetConfig.ThemeMode.THEME_CUSTOM);
            populateThemeItems();
        }
        // The icon list is redrawn on every click so the highlight follows the clicked style.
        populateIconColors();
        themeIdSignal.dispatch(this.iconStyle);
    }

    /**
     * Sets settings for the given theme.
     */
    public void setThemeSettings(WidgetConfig.ThemeMode themeMode) {
        // Requires settings and both color boxes, so setSettings and setupViews must run first.
        // Dark and dark-with-color share alpha 0.4 and the same colors, differing only in icon
        // set; THEME_DEVICE changes only the icon set, and THEME_CUSTOM keeps every stored value.
        switch (themeMode) {
            case THEME_DARK:
                this.settings.setBackgroundAlpha(0.4f);
                this.settings.backgroundColor = 0xff02192e;
                this.settings.textColor = 0xffffffff;
                this.settings.setIconSet("shape");
                break;
            case THEME_LIGHT:
                this.settings.setBackgroundAlpha(0.6f);
                this.settings.backgroundColor = 0xffffffff;
                this.settings.textColor = 0xff303030;
                this.settings.setIconSet("color");
                break;
            case THEME_DEVICE:
                this.settings.setIconSet("colorBright");
                break;
            case THEME_DARK_COLOR:
                this.settings.setBackgroundAlpha(0.4f);
                this.settings.backgroundColor = 0xff02192e;
                this.settings.textColor = 0xffffffff;
                this.settings.setIconSet("colorBright");
                break;
        }
        // The boxes show the colors now in settings, which for device and custom are whatever was
        // stored before.
        backgroundColorBox.setBoxColor(this.settings.backgroundColor);
        textColorBox.setBoxColor(this.settings.textColor);
        // The system theme is rejected below API 31, where its item is never added.
        if (themeMode == WidgetConfig.ThemeMode.THEME_DEVICE && Build.VERSION.SDK_INT < 31) {
            throw new IllegalArgumentException("Old devices can not have DEVICE theme");
        }
        // Both the config and this picker record the new mode.
        this.settings.theme = themeMode;
        this.theme = themeMode;
    }

    public String getIconStyleName() {
        // Each preset implies a fixed style; any other mode falls back on iconStyle, where an
        // unknown value gives shape, e.g. "colorBright" returns colorBright but "x" returns shape.
        if (this.theme == WidgetConfig.ThemeMode.THEME_LIGHT) {
            return "color";
        }
        if (this.theme == WidgetConfig.ThemeMode.THEME_DARK) {
            return "shape";
        }
        if (this.theme == WidgetConfig.ThemeMode.THEME_DARK_COLOR || this.theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
            return "colorBright";
        }
        if ("color".equals(this.iconStyle)) {
            return "color";
        }

        if ("colorBright".equals(this.iconStyle)) {
            return "colorBright";
        }

        return "shape";
    }

    public void setupViews() {
        // The color boxes are looked up here, and setThemeSettings needs them.
        this.backgroundColorBox = activity.findViewById(R.id.background_color);
        this.textColorBox = activity.findViewById(R.id.text_color);
        backgroundColorBox.setText(Strings.translate("Background color"));
        textColorBox.setText(Strings.translate("Text color"));
        TextView deviceThemeTitle = activity.findViewById(R.id.device_theme_title);
        deviceThemeTitle.setText(Strings.translate("System theme"));
        this.backgroundColorBox.setOnClickListener(this::onBackgroundColorClick);
        this.textColorBox.setOnClickListener(this::onTextColorClick);
        // Takes the starting mode from defaultSettings without touching settings, then draws both
        // lists from it; defaultSettings must be set first.
        this.theme = defaultSettings.theme;
        populateThemeItems();
        populateIconColors();
        // The boxes start from the default colors rather than from settings.
        backgroundColorBox.setBoxColor(this.defaultSettings.backgroundColor);
        textColorBox.setBoxColor(this.defaultSettings.textColor);
        // The system theme row is visible only on API 31 and up, matching the item added in
        // populateThemeItems.
        ViewUtils.setVisible(activity.findViewById(R.id.device_theme_container), Build.VERSION.SDK_INT >= 31);
    }

    public void setIconStyle(String iconStyle) {
        // Redraws the icon items so the highlight matches the new style.
        this.iconStyle = iconStyle;
        populateIconColors();
    }

    private void onTextColorClick(View view) {
        // Both boxes share openColorPicker, which uses the view id to pick the color.
        openColorPicker(view.getId());
    }

    private void onBackgroundColorClick(View view) {
        openColorPicker(view.getId());
    }

    /**
     * Updates background color control value
     */
    public void setBackgroundBoxColor(int color) {
        backgroundColorBox.setBoxColor(color);
    }

    /**
     * Updates text color control value
     */
    public void setTextBoxColor(int color) {
        textColorBox.setBoxColor(color);
    }

    /**
     * Removes all listeners of the icon style signal.
     */
    public void clearStyleListeners() {
        // Only the icon style signal is cleared; themeSignal listeners remain.
        this.themeIdSignal.removeAll();
    }

    public WidgetConfig.ThemeMode getTheme() {
        return theme;
    }

    public void setSettings(WidgetConfig settings) {
        this.settings = settings;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setDefaultSettings(WidgetConfig defaultSettings) {
        this.defaultSettings = defaultSettings;
    }
}
