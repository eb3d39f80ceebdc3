/*
 * Runs the settings screen for one home-screen widget and keeps a live preview of it. initViews
 * reads the model's shared widget config, clones it into an editable working copy, wires the
 * switches, seek bar and theme picker to that copy, and builds a preview controller whose
 * RemoteViews are inflated into the preview area after every change. The widget id, type,
 * newWidget, previewOnly and feature flags must be set before initViews, because the views and
 * defaults are chosen from them. The create button leads, sometimes through a background-location
 * permission dialog, to finishWithWidget, which copies the working copy back into the model and
 * either sets the activity result or runs finishAction. onDestroy disposes the preview controller,
 * and async callbacks check for it being null.
 */
package widget;

import app.core.AppHost;
import app.core.BackgroundLocationPermission;
import app.core2.PlatformKt;
import core.AppHolder;
import app.permission.PermissionUiController;
import app.util3.Utils;
import app.util4.DisplayUtils;
import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetHost;
import widget.WidgetInfo;
import app.widget.WidgetSettings;
import app.widget.WidgetSize;
import app.widget4.ForecastWidgetController;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import kotlin.Unit;

import log.Logger;
import ui.ViewUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import i18n.Strings;
import yo.app.R;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.ServerLocationInfoRequest;
import yo.lib.view.YoSwitch;
import yo.location.ui.mp.search.LocationPickerActivity;

/**
 * Holds no layout of its own: every view is looked up by id in the given activity, so that
 * activity's content must already be set when initViews runs.
 */
public class WidgetConfigurator {

    private final Activity activity;
    /**
     * Used to read size options from AppWidgetManager, to find this widget's WidgetInfo, and as
     * the result extra.
     */
    private int widgetId;
    private int widgetType;
    /**
     * Starts as "#home" for a new widget or the stored value for an existing one, and is replaced
     * when the location picker returns.
     */
    private String locationId;

    private TextView locationNameView;
    /**
     * Decides the initial show-controls value, whether the create button is shown, and whether
     * savePendingSettings writes anything.
     */
    private boolean newWidget;
    private YoSwitch showControlsSwitch;
    private YoSwitch showLocationSwitch;

    private SeekBar backgroundAlphaSeekBar;

    /**
     * The object returned by the model itself, so writes to it, such as the forced rounded corners
     * on newer SDKs, change the shared config directly.
     */
    private WidgetConfig originalSettings;
    /**
     * A clone of originalSettings that holds every edit; only saveWidgetSettings copies its values
     * back into the model.
     */
    private WidgetConfig widgetSettings;
    private PermissionUiController permissionHelper;
    /**
     * Null until createWidgetController runs and again after onDestroy; posted callbacks test it
     * before touching the preview.
     */
    private WidgetController widgetController;

    public WidgetConfigurator(Activity activity) {
        this.activity = activity;
        this.permissionHelper = new PermissionUiController(activity);
        this.previewController = new WidgetThemePicker(activity);
    }

    /**
     * Only used in preview-only mode, where finishWithWidget calls run() on it without a null
     * check, so it must be set in that mode.
     */
    public Runnable finishAction = null;
    private final WidgetThemePicker previewController;
    private YoSwitch boldFontSwitch;

    /**
     * Subscribed to previewController.themeIdSignal; the received id is stored as the icon set of
     * the working copy and the preview is rebuilt.
     */
    private EventListener<String> locationListener = new EventListener<String>() {
        @Override
        public void onEvent(String iconSetId) {
            widgetSettings.setIconSet(iconSetId);
            updatePreview();
        }
    };

    private void onBoldFontChanged(CompoundButton v, boolean isChecked) {
        // Only the working copy changes here; on save, config.boldFont is read from the switch
        // instead.
        widgetSettings.boldFont = isChecked;
        updatePreview();
    }

    private void onShowControlsChanged(CompoundButton view, boolean isChecked) {
        WidgetInfo w = widgetSettings.getWidgetInfo(widgetId);
        // The WidgetInfo for widgetId is added to the working copy in initViews, so this listener
        // must not fire before that.
        Objects.requireNonNull(w);
        w.setShowControls(isChecked);
        updatePreview();
    }

    private void onCreateWidgetClicked() {
        LocationManager locationManager = AppHost.getInstance().getModel().getLocationManager();
        // Asks for background location only when all four hold: SDK 29 or later, permission not
        // granted, the widget shows "#home", and home either follows geolocation or has no fixed
        // place. With a fixed home and geolocation off, the widget is created without asking.
        if ((Build.VERSION.SDK_INT >= 29) && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && "#home".equals(locationId) && (locationManager.isGeoLocationEnabled() || !locationManager.isFixedHomeDefined())) {
            showLocationPermissionDialog();
        }
        else {
            finishWithWidget();
        }
    }

    private void onLocationSelected(String id) {
        Logger.log(id + " tapped");
        locationId = id;
        // Written to the working copy only; the model sees the new location when settings are
        // saved.
        widgetSettings.getWidgetInfo(widgetId).locationId = locationId;
        if (widgetController != null) {
            widgetController.selectWidgetLocation();
            // The selection is only posted; the new place's weather loads once it is done.
            widgetController.getWidgetData().getLocation().select(locationId, () -> {
                if (widgetController != null) widgetController.getWidgetData().getData().weather.loadWeather(false, 0, false);
            });
        }
        updateLocationTitle();
    }

    private void notifyWidgetChanged() {
        WidgetController c = widgetController;
        // Only ForecastWidgetController has reset; other controller types are left as they are.
        if (c instanceof ForecastWidgetController) ((ForecastWidgetController)c).reset();
    }

    private void notifyWidgetChangedById() {
        // Looks up the controller that the cache manager keeps for the real widget id, which is
        // separate from the preview controller built here.
        WidgetController c = AppHost.getInstance().getCacheManager().getWidget(widgetId);
        if (c instanceof ForecastWidgetController) ((ForecastWidgetController)c).reset();
    }

    private Drawable loadWallpaperDrawable() {
        WallpaperManager wm = WallpaperManager.getInstance(activity);
        try {
            return wm.getDrawable();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The device theme only takes effect for widget types that support it.
     */
    private boolean isDeviceThemeEffective(WidgetConfig.ThemeMode mode) {
        return mode == WidgetConfig.ThemeMode.THEME_DEVICE && isWidgetTypeSupported();
    }

    private void openLocationPicker() {
        Intent intent = new Intent(activity, LocationPickerActivity.class);
        // Request code 2 is the one onActivityResult handles; both transition animations are
        // turned off.
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Replaced through setFeatureFlags; its showClock, showWeather and showForecast fields decide
     * which sections are visible, so it must be set before initViews.
     */
    private WidgetSettings featureFlags = new WidgetSettings();
    private BackgroundLocationPermission locationPermission;

    /**
     * Runs when the permission dialog reports its result. The field is cleared first; result code
     * 3 keeps the screen open, and any other code creates the widget whether or not permission was
     * granted.
     */
    private EventListener dialogListener = new EventListener() {
        public void onEvent(Object event) {
            int r = locationPermission.getResultCode();
            locationPermission = null;
            if (r == 3) {
                return;
            }
            finishWithWidget();
        }
    };

    private void showLocationPermissionDialog() {
        BackgroundLocationPermission locationPermission = new BackgroundLocationPermission(permissionHelper, 2);
        // The local shadows the field, and the field is set so dialogListener can read the result
        // code later.
        this.locationPermission = locationPermission;
        // The localized message is passed through setAppName as it stands.
        locationPermission.setAppName(Strings.localize("YoWindow widgets are not able to display your current location."));
        locationPermission.getResultEvent().add(dialogListener);
        locationPermission.requestBackgroundLocation();
    }

    private void updateThemeControls(WidgetConfig.ThemeMode mode) {
        // The font section needs showClock and is hidden only when the device theme is in effect
        // for this widget type.
        ViewUtils.setVisible(activity.findViewById(R.id.font_section), featureFlags.showClock && !isDeviceThemeEffective(mode));
        // Unlike the font section, the color, transparency and icon controls are hidden for
        // THEME_DEVICE whatever the widget type.
        boolean disabled = mode == WidgetConfig.ThemeMode.THEME_DEVICE;
        ViewUtils.setVisible(activity.findViewById(R.id.background_alpha_label), !disabled);
        ViewUtils.setVisible(activity.findViewById(R.id.background_alpha_seekBar), !disabled);
        ViewUtils.setVisible(activity.findViewById(R.id.background_color), !disabled);
        ViewUtils.setVisible(activity.findViewById(R.id.text_color), !disabled);
        ViewUtils.setVisible(activity.findViewById(R.id.weather_icons_label), !disabled);
        ViewUtils.setVisible(activity.findViewById(R.id.icon_colors_items), !disabled);
    }

    private void updateLocationTitle() {
        // In preview-only mode the location views are hidden, so no title is built.
        if (previewOnly) return;

        LocationManager locationManager = AppHost.getInstance().getModel().getLocationManager();
        LocationInfo locationInfo = LocationInfoCollection.getOrNull(locationId);
        String title = "";
        if (locationInfo != null) {
            title = locationInfo.formatTitle();
        }
        // For "#home", compared ignoring case, the title becomes "Home", followed by the resolved
        // home place's title in parentheses when that place and its info are known.
        if (locationId.equalsIgnoreCase("#home")) {
            title = Strings.localize("Home");
            String locationTitle = null;
            String id = locationManager.resolveHomeId();
            if (id != null) {
                LocationInfo info = LocationInfoCollection.getOrNull(id);
                if (info != null) locationTitle = info.formatTitle();

            }
            if (locationTitle != null) {
                title += " (" + locationTitle + ")";
            }
        }
        locationNameView.setText(title);
    }

    private void updatePreview() {
        ViewGroup previewContainer = (ViewGroup)activity.findViewById(R.id.preview);
        ViewGroup preview = (ViewGroup)activity.findViewById(R.id.preview_holder);
        // Requires a controller; a null RemoteViews stops with IllegalStateException rather than
        // showing an empty preview.
        RemoteViews rv = widgetController.createRemoteViews();
        if (rv == null) throw new IllegalStateException("remoteViews is null");

        WidgetHost host = AppHost.getInstance().getCacheManager();

        WidgetSize sizeOption = null;
        int sdk = Build.VERSION.SDK_INT;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
        Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
        // The size the launcher reports for this widget is used when valid; otherwise the host's
        // default size for the widget type is used.
        if (options != null) {
            sizeOption = new WidgetSize(options);
        }
        if (sizeOption == null || !sizeOption.isValid()) {
            sizeOption = host.getWidgetSize(activity, widgetType);
        }
        WidgetSize size = sizeOption;
        widgetController.setOptions(size);
        // Inflated with preview as the parent for layout params; it is attached only after the old
        // view is removed below.
        View view = rv.apply(activity.getApplicationContext(), preview);
        int orientation = activity.getResources().getConfiguration().orientation;
        // Portrait or landscape dimensions are chosen from the current orientation, then converted
        // from dp to pixels.
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = DisplayUtils.dpToPx(activity, portrait ? size.portraitWidth : size.landscapeWidth);
        int height = DisplayUtils.dpToPx(activity, portrait ? size.portraitHeight : size.landscapeHeight);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview.getLayoutParams();
        lp.width = width;
        lp.height = height;
        preview.setLayoutParams(lp);

        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        // The container is the preview height plus the base margin on both sides; a 300 px preview
        // with a 16 px margin gives 332 px.
        lp2.height = height + activity.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        previewContainer.setLayoutParams(lp2);

        // Clearing first keeps exactly one inflated preview in the holder after each rebuild.
        preview.removeAllViews();
        if (sdk >= 31) {
            Drawable rawDrawable = ContextCompat.getDrawable(activity, R.drawable.transparent_rect);
            Objects.requireNonNull(rawDrawable);
            Drawable drawable = rawDrawable;
            // mutate gives this view its own drawable state, so setting the corner radius does not
            // change other users of the same resource; the outline clip then rounds the preview
            // like a system widget.
            GradientDrawable d = (GradientDrawable) drawable.mutate();
            float r = activity.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius);
            d.setCornerRadius(r);
            preview.setBackground(d);
            preview.setClipToOutline(true);
        }

        preview.addView(view);
    }

    private void onBackgroundColorChanged(int color) {
        // The working copy, the picker's color swatch and the preview are kept in step;
        // onTextColorChanged does the same for text.
        widgetSettings.backgroundColor = color;
        previewController.setBackgroundBoxColor(color);
        updatePreview();
    }

    private void onTextColorChanged(int color) {
        widgetSettings.textColor = color;
        previewController.setTextBoxColor(color);
        updatePreview();
    }

    private void createWidgetController() {
        // Fails if a controller already exists, so this runs once per configurator unless
        // onDestroy has cleared it.
        Utils.failIfNotNull(widgetController, "Widget controller NOT null");

        ImageView background = (ImageView)activity.findViewById(R.id.preview_background);
        Drawable wallpaper = loadWallpaperDrawable();
        if (wallpaper != null) {
            background.setImageDrawable(wallpaper);
        }

        WidgetInfo widgetInfo = widgetSettings.getWidgetInfo(widgetId);
        // The cache manager builds a controller of the widget type around the working copy's
        // WidgetInfo.
        widgetController = AppHost.getInstance().getCacheManager().createController(activity, widgetType, widgetInfo);

        widgetController.setTheme(widgetSettings);
        // RemoteViews updates are switched off and the controller is marked inactive; the preview
        // is built by calling createRemoteViews directly.
        widgetController.setRemoteViewsUpdateEnabled(false);
        widgetController.setActive(false);
        // Every controller update event rebuilds the preview.
        widgetController.updateQueue.add((EventListener<Event>)(Event e) -> onControllerEvent(e));
        widgetController.setConfigured(true);
        // Location.select only posts the selection; the controller starts and the preview is
        // built once the widget's location is selected.
        widgetController.getWidgetData().getLocation().select(widgetInfo.locationId, () -> {
            if (widgetController == null) return;
            widgetController.start();
            updatePreview();
        });
    }

    private Intent createResultIntent() {
        Intent resultValue = new Intent();
        resultValue.setClass(activity, WidgetConfigurationActivity.class);
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        resultValue.putExtra("selectedId", locationId);
        // Both flags come from the switches at finish time, not from the working copy.
        resultValue.putExtra("showControls", showControlsSwitch.isChecked());
        resultValue.putExtra("showLocation", showLocationSwitch.isChecked());
        return resultValue;
    }

    private void finishWithWidget() {
        if (Logger.enabled) Logger.log("createWidgetAndFinish(), widgetId=" + widgetId);
        // Settings are saved before the location check, so an empty location id still reaches the
        // model before the exception.
        saveWidgetSettings();

        // The id is checked after LocationId.stripGn, so an id that strips to nothing is rejected
        // as well as a plain empty one.
        if ("".equals(LocationId.stripGn(locationId))) throw new IllegalArgumentException("locationId is an empty string");

        if (previewOnly) {
            finishAction.run();
            return;
        }
        WidgetHost cacheManager = AppHost.getInstance().getCacheManager();
        // finishWidgetConfig was already called inside saveWidgetSettings and is called again here
        // before the result is set.
        cacheManager.finishWidgetConfig(widgetType, widgetId, locationId, showControlsSwitch.isChecked());
        Intent resultValue = createResultIntent();
        activity.setResult(Activity.RESULT_OK, resultValue);
        activity.finish();
    }

    private void setupControls() {
        // New widgets start at "#home"; existing ones take their stored location from the working
        // copy.
        locationId = "#home";
        if (!newWidget) {
            WidgetInfo widgetInfo = widgetSettings.getWidgetInfo(widgetId);
            locationId = widgetInfo.locationId;
        }
        updateLocationTitle();
        WidgetConfig config = AppHost.getInstance().getModel().getWidgetConfig();

        // background alpha seek bar

        ViewUtils.setVisible(backgroundAlphaSeekBar, config.theme != WidgetConfig.ThemeMode.THEME_DEVICE);
        // The bar shows transparency, the inverse of alpha: alpha 0.75 gives round(0.25 * 100) =
        // 25.
        backgroundAlphaSeekBar.setProgress((int) Math.round((1 - config.getBackgroundAlpha()) * 100));
        // The working copy starts with the model's alpha so the preview matches the bar.
        widgetSettings.setBackgroundAlpha(config.getBackgroundAlpha());

        backgroundAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps back the same way: progress 40 gives alpha 1 - 0.4 = 0.6. fromUser is not
                // checked, so setProgress calls from themeListener also land here.
                widgetSettings.setBackgroundAlpha(1 - seekBar.getProgress() / 100f);
                notifyWidgetChanged();
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Create button

        Button createButton = (Button) activity.findViewById(R.id.create_widget_button);
        createButton.setText(Strings.localize("Create Widget"));
        if (previewOnly) createButton.setText(Strings.localize("Create Widget"));
        createButton.setOnClickListener((v) -> {onCreateButtonClicked(v);});
    }

    /**
     * Writes straight into the model's config object: alpha from the seek bar, icon set from the
     * picker, bold font and controls from the switches, colors, theme and corners from the working
     * copy.
     */
    private void saveWidgetSettings() {
        WidgetConfig config = AppHost.getInstance().getModel().getWidgetConfig();
        config.setBackgroundAlpha(1 - backgroundAlphaSeekBar.getProgress() / 100f);
        config.setIconSet(previewController.getIconStyleName());
        config.showControls = showControlsSwitch.isChecked();
        config.backgroundColor = widgetSettings.backgroundColor;
        config.textColor = widgetSettings.textColor;
        WidgetConfig.ThemeMode theme = widgetSettings.theme;
        // Fields written above this check stay changed if it throws; the theme and later fields
        // are not written.
        if (theme == WidgetConfig.ThemeMode.THEME_DEVICE && Build.VERSION.SDK_INT < 31) throw new IllegalArgumentException("Old devices can not have DEVICE theme");

        config.theme = theme;
        config.roundedCorners = widgetSettings.roundedCorners;
        config.boldFont = boldFontSwitch.isChecked();

        // Both the preview controller and the real widget's controller are reset before the config
        // is handed to the cache manager.
        notifyWidgetChanged();
        notifyWidgetChangedById();

        WidgetHost cacheManager = AppHost.getInstance().getCacheManager();
        cacheManager.finishWidgetConfig(widgetType, widgetId, locationId, showControlsSwitch.isChecked());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored; only request code 2, the location picker, is
        // handled, and its data must carry "locationId".
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case 2:
                String locationId = data.getStringExtra("locationId");
                Utils.failIfNull(locationId, "locationId null");
                loadInfoAndSelect(locationId);
                break;
        }
    }

    /**
     * A place found by the search has no info yet: it is downloaded on the worker thread before the
     * place is selected. A failed download leaves the widget's location as it was.
     */
    private void loadInfoAndSelect(String id) {
        // If info for the resolved id is already known, the place is selected at once, with the
        // original id rather than the resolved one.
        String resolvedId = AppHost.getInstance().getModel().getLocationManager().resolveId(id);
        if (LocationInfoCollection.getOrNull(resolvedId) != null) {
            onLocationSelected(id);
            return;
        }
        // The download runs on the worker thread; only a finish with no error and no cancel posts
        // the selection back through the thread controller.
        PlatformKt.getWorkerThread().post(() -> {
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
            request.clientItem = "widget";
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(request);
            task.manual = true;
            task.onFinishSignal.addOnceFunction(e -> {
                if (task.getError() == null && !task.isCancelled()) {
                    AppHolder.getInstance().getThreadController().post(() -> {
                        // Skipped when onDestroy has already cleared the controller while the
                        // download ran.
                        if (widgetController != null) onLocationSelected(id);
                        return null;
                    });
                }
                return Unit.INSTANCE;
            });
            task.start();
        });
    }

    public void onColorPicked(int viewId, int color) {
        // The controller is reset before the new color is applied; any view id other than
        // background_color is treated as the text color.
        notifyWidgetChanged();
        if (viewId == R.id.background_color) {
            onBackgroundColorChanged(color);
        }
        else
        {
            onTextColorChanged(color);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes without a pending callback in the permission controller are ignored.
        if (!permissionHelper.hasPendingCallback(requestCode)) return;
        permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
    }

    public void savePendingSettings() {
        // New widgets are saved only through the create path; existing widgets save their pending
        // edits here.
        if (!newWidget) {
            saveWidgetSettings();
        }
    }

    public void onDestroy() {
        if (Logger.enabled) Logger.log("WidgetConfigurationActivity.onDestroy()");
        if (widgetController != null) {
            // Nulling the controller makes pending location and download callbacks skip their
            // work.
            widgetController.dispose();
            widgetController = null;
        }
        previewController.clearStyleListeners();
        WallpaperManager wm = WallpaperManager.getInstance(activity);
        if (wm != null) wm.forgetLoadedWallpaper();
        permissionHelper.clear();
        // permissionHelper is null after this, so no further permission results may be passed in.
        permissionHelper = null;
    }

    /**
     * Must run after the setters. Builds the working copy, sets up the picker and switches, then
     * calls setupControls and createWidgetController, which both rely on the working copy.
     */
    public void initViews() {

        // Location

        TextView view = (TextView) activity.findViewById(R.id.location_title);
        view.setText(Strings.localize("Location"));
        view.setVisibility(previewOnly ? View.GONE : View.VISIBLE);

        locationNameView = (TextView) activity.findViewById(R.id.location_name);
        locationNameView.setOnClickListener((v) -> {onLocationClicked(v);});
        activity.findViewById(R.id.location_property).setVisibility(previewOnly ? View.GONE : View.VISIBLE);

        // Bold font

        boldFontSwitch = (YoSwitch) activity.findViewById(R.id.bold_font);
        boldFontSwitch.setText(Strings.localize("Bold font"));

        // Show location

        showLocationSwitch = (YoSwitch) activity.findViewById(R.id.show_location);
        showLocationSwitch.setVisibility(featureFlags.showWeather ? View.VISIBLE : View.GONE);
        if (!previewOnly) {
            showLocationSwitch.setText(Strings.localize("Show Location"));
            showLocationSwitch.setChecked(true);
        }

        // Show controls

        showControlsSwitch = (YoSwitch) activity.findViewById(R.id.show_controls_switch);
        showControlsSwitch.setText(Strings.localize("Show controls"));
        showControlsSwitch.setVisibility(featureFlags.showForecast ? View.VISIBLE : View.GONE);
        if (previewOnly) showControlsSwitch.setVisibility(View.GONE);

        // Weather icons

        TextView weatherIconsLabel = (TextView) activity.findViewById(R.id.weather_icons_label);
        weatherIconsLabel.setText(Strings.localize("Weather icons"));


        // Theme

        TextView themeLabel = (TextView) activity.findViewById(R.id.theme_label);
        themeLabel.setText(Strings.localize("Theme"));

        originalSettings = AppHost.getInstance().getModel().getWidgetConfig();
        WidgetInfo w = originalSettings.getWidgetInfo(widgetId);
        // When the model has no entry for this id, as for a new widget, a fresh WidgetInfo
        // pointing at "#home" is used.
        if (w == null) w = new WidgetInfo(widgetId, widgetType, "#home");

        // Bold font

        boldFontSwitch.setChecked(originalSettings.boldFont);
        boldFontSwitch.setOnCheckedChangeListener((button, isChecked) -> onBoldFontChanged(button, isChecked));

        // Theme settings

        widgetSettings = (WidgetConfig) originalSettings.clone();
        // The widget's info lives in the working copy, so the model gains it only when the cache
        // manager finishes the config.
        widgetSettings.addWidget(w);
        previewController.setDefaultSettings(originalSettings);
        previewController.setSettings(widgetSettings);
        // Night mode is offered for the widget types listed in isWidgetTypeSupported and for type
        // 3.
        previewController.setNightMode(isWidgetTypeSupported() || widgetType == 3);
        previewController.setupViews();

        if (newWidget) {
            boolean showControls = originalSettings.showControls;
            // A new widget of type 3 always starts with controls off, whatever the saved default
            // is.
            if (widgetType == 3) showControls = false;
            showControlsSwitch.setChecked(showControls);
            w.setShowControls(showControls);
        }
        else {
            showControlsSwitch.setChecked(w.isShowControls());
        }
        showControlsSwitch.setOnCheckedChangeListener((button, isChecked) -> onShowControlsChanged(button, isChecked));

        // Background alpha

        backgroundAlphaSeekBar = (SeekBar) activity.findViewById(R.id.background_alpha_seekBar);

        // Icon style

        String iconSet = originalSettings.getIconSet();
        previewController.setIconStyle(iconSet);

        TextView m2 = (TextView) activity.findViewById(R.id.background_alpha_label);
        m2.setText(Strings.localize("Transparency"));

        YoSwitch roundedCornersSwitch = (YoSwitch) activity.findViewById(R.id.rounded_corners);
        this.roundedCornersSwitch = roundedCornersSwitch;
        boolean roundedCornersVisible = true;
        // From SDK 31 the switch is hidden and rounded corners are forced on in both the model's
        // config and the working copy.
        if (Build.VERSION.SDK_INT >= 31) {
            roundedCornersVisible = false;
            originalSettings.roundedCorners = true;
            widgetSettings.roundedCorners = true;
        }
        ViewUtils.setVisible(roundedCornersSwitch, roundedCornersVisible);
        roundedCornersSwitch.setChecked(originalSettings.roundedCorners);
        roundedCornersSwitch.setText(Strings.localize("Rounded corners"));
        roundedCornersSwitch.setOnCheckedChangeListener((button, isChecked) -> onRoundedCornersChanged(button, isChecked));

        // The create button is shown only for new widgets.
        activity.findViewById(R.id.create_widget_button).setVisibility(newWidget ? View.VISIBLE : View.GONE);

        // Controls take their values before the controller is built, and the picker's signals are
        // subscribed last, once widgetController exists for updatePreview.
        setupControls();
        createWidgetController();
        previewController.themeIdSignal.add(locationListener);
        previewController.themeSignal.add(themeListener);
        updateThemeControls(previewController.getTheme());
    }

    /**
     * Subscribed to previewController.themeSignal after the controller exists; before that it
     * would still move the seek bar but skips the preview.
     */
    private  EventListener<WidgetConfig.ThemeMode> themeListener = new EventListener<WidgetConfig.ThemeMode>() {
        @Override
        public void onEvent(WidgetConfig.ThemeMode mode) {
            // Modes are compared by value; for any mode but THEME_CUSTOM the bar is reset from the
            // working copy's alpha, which in turn fires the seek bar listener.
            if (WidgetConfig.ThemeMode.THEME_CUSTOM.value != mode.value) {
                backgroundAlphaSeekBar.setProgress((int) Math.round((1 - widgetSettings.getBackgroundAlpha()) * 100));
            }
            if (widgetController == null) return;
            notifyWidgetChanged();
            updatePreview();
            updateThemeControls(mode);
        }
    };

    private void onLocationClicked(View v) {
        openLocationPicker();
    }

    private YoSwitch roundedCornersSwitch;

    private void onRoundedCornersChanged(CompoundButton v, boolean isChecked) {
        // Like bold font, this changes only the working copy until saveWidgetSettings.
        widgetSettings.roundedCorners = isChecked;
        notifyWidgetChanged();
        updatePreview();
    }

    private boolean isWidgetTypeSupported() {
        // Only types 1, 2, 5 and 6 return true; this gates the device theme's effect on the font
        // section and night mode.
        return widgetType == 2 || widgetType == 1
                || widgetType == 6 || widgetType == 5;
    }

    /**
     * Each controller event rebuilds the whole preview.
     */
    private void onControllerEvent(Event event) {
        updatePreview();
    }

    private void onCreateButtonClicked(View v) {
        onCreateWidgetClicked();
    }

    /**
     * This and the setters below take effect only if called before initViews, which reads them
     * while building the views.
     */
    public void setFeatureFlags(WidgetSettings f) {
        featureFlags = f;
    }

    public void setNewWidget(boolean value) {
        newWidget = value;
    }

    public void setWidgetType(int value) {
        widgetType = value;
    }

    /**
     * In preview-only mode the location and controls views are hidden and finishing runs
     * finishAction instead of setting an activity result.
     */
    private boolean previewOnly;

    public void setPreviewOnly(boolean value) {
        previewOnly = value;
    }

    public void setWidgetId(int value) {
        widgetId = value;
    }

}
