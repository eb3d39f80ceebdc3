/*
 * Builds the RemoteViews for an inspector home-screen widget and pushes them to AppWidgetManager.
 * The widget shows the location title, temperature, wind, pressure, humidity, dew point and
 * sunrise and sunset from the widget's moment model. updateWidget calls the no-argument
 * createRemoteViews, which picks a size from the widget options or, on API 31 and up, builds one
 * layout per reported size. Each size is rendered by createRemoteViews(width, height), which
 * chooses a layout by height, bold font and theme, fills the texts, fits the temperature text and
 * attaches click intents. Moment, weather and orientation listeners are added in onStart and the
 * constructor, removed in onDispose, and each one leads to updateViews.
 */
package app.widget.inspector;

import app.core.AppHost;
import app.core.MomentChangeEvent;
import app.core2.Config;
import app.clock.TextBounds;
import app.clock.TextSizeCalculator;
import log.Logger;
import app.util3.Utils;
import app.util4.DisplayUtils;
import app.util4.PendingIntentKt;
import app.widget.WidgetDataSaver;
import widget.WidgetInfo;
import app.widget.WidgetOptions;
import app.widget.style.WidgetStyleHelper;
import app.widget5.RemoteViewLayouts;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelUtil;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import widget.WidgetConfig;
import widget.WidgetController;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InspectorWidgetController extends WidgetController {
    /**
     * Registered in the constructor and removed in onDispose; any orientation change redraws the
     * widget.
     */
    private final AppHost.OrientationListener orientationListener =
            (orientation) -> onOrientationChanged(orientation);
    /**
     * Added to the moment model's onChange in onStart; it only redraws, through onWeatherEvent.
     */
    private EventListener onMomentChanged = (EventListener<Event>) (event) -> onWeatherEvent(event);

    /**
     * Added to the weather data source's onChange; handleMomentEvent casts every event to
     * MomentChangeEvent, so another event type there would throw ClassCastException.
     */
    private EventListener onWeatherChanged = (EventListener<Event>) (event) -> handleMomentEvent(event);
    private WidgetDataSaver widgetDataSaver;

    public InspectorWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "InspectorWidgetController");
        // The saver is disposed and set to null in onDispose, so applyClickHandlers must not run
        // after disposal.
        this.widgetDataSaver = new WidgetDataSaver(this);
        AppHost.getInstance().addOrientationListener(this.orientationListener);
    }

    /**
     * Tapping the root sends the update intent, the configuration button opens the configuration
     * activity, and the refresh click is set last. The saver also fills in its own views.
     */
    private RemoteViews applyClickHandlers(RemoteViews views) {

        views.setOnClickPendingIntent(R.id.root, this.createUpdateIntent());
        this.widgetDataSaver.fillViews(views);

        // A new request code on each call keeps this PendingIntent from being matched to an
        // earlier one with the same target.
        int requestCode = ++requestCounter;
        Intent intent = this.createIntent(InspectorWidgetConfigurationActivity.class);
        views.setOnClickPendingIntent(R.id.btn_configuration,
                PendingIntentKt.getActivityPendingIntent(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        this.setRefreshClickIntent(views);

        return views;
    }

    /**
     * Width and height are in pixels. A height of 0 or less selects the plain layout and skips all
     * size-based tuning. Returns null when the location can't be found, and callers treat that as
     * "skip this update".
     */
    private RemoteViews createRemoteViews(int width, int height) {
        RemoteViews views;
        boolean small;
        int theme;
        int onTop;
        int fontId;
        int visibility = 0;
        // On API 31 and up the system corner radius is taken off the width, so the temperature fit
        // below works with the narrower space.
        if (Build.VERSION.SDK_INT >= 31 && width > 0) {
            width -= this.context.getResources().getDimensionPixelSize(
                    android.R.dimen.system_app_widget_background_radius);
        }

        int heightDp = DisplayUtils.pxToDp(this.context, height);
        // Heights from 145 dp up choose the _145 layouts; for example, 150 dp picks
        // inspector_widget_layout_145.
        if (heightDp >= 145) {
            small = true;
        } else {
            small = false;
        }
        if (height > 0) {
            boolean bold = this.getTheme().boldFont;
            fontId = bold ? R.layout.inspector_widget_layout_bold : R.layout.inspector_widget_layout;
            // Only the device theme sets theme to 1, and it overrides the bold choice in both
            // layout families.
            if (this.getTheme().theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
                theme = 1;
            } else {
                theme = 0;
            }
            if (theme != 0) {
                fontId = R.layout.inspector_widget_layout;
            }
            // Inside the 145 family the order of precedence is device theme, then bold, then
            // plain.
            if (small) {
                fontId = R.layout.inspector_widget_layout_145;
                if (bold) {
                    fontId = R.layout.inspector_widget_layout_145_bold;
                }
                if (theme != 0) {
                    fontId = R.layout.inspector_widget_layout_145_device_theme;
                }
            }
            views = new RemoteViews(this.context.getPackageName(), fontId);
            if (Build.VERSION.SDK_INT >= 31 && width > 0) {
                float radius = this.context
                        .getResources()
                        .getDimensionPixelSize(android.R.dimen.system_app_widget_background_radius);
                // For example, a radius of 16 px gives 8 px margins on both containers, and the
                // buttons container then gets a 4 px value on one side.
                float margin = radius / 2.0F;
                RemoteViewLayouts.setLayoutMargins(views, R.id.container, margin);
                RemoteViewLayouts.setLayoutMargins(views, R.id.buttons_container, margin);
                views.setViewLayoutMargin(R.id.buttons_container, 1, radius / 4.0F, 0);
            }

            // line4 appears only above 160 dp in the 145 layouts and above 125 dp otherwise. For
            // example, 130 dp shows it, while 150 dp (a 145 layout) hides it with GONE.
            if (small) {
                onTop = visibility;
                if (heightDp > 160) {
                    onTop = 1;
                }
            } else {
                onTop = visibility;
                if (heightDp > 125) {
                    onTop = 1;
                }
            }
            visibility = onTop != 0 ? 0 : 8;
            views.setViewVisibility(R.id.line4, visibility);
        } else {
            views = new RemoteViews(this.context.getPackageName(), R.layout.inspector_widget_layout);
        }

        // Under the device theme the background is left to the layout.
        if (this.getTheme().theme != WidgetConfig.ThemeMode.THEME_DEVICE) {
            WidgetStyleHelper.setBackground(views, R.id.widget_background, this.getTheme(),
                    this.widgetData.getStyle());
        }

        String resolvedId = this.widgetData.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.get(resolvedId);
        if (info == null) {
            // Returning null here goes up through both createRemoteViews methods, and updateWidget
            // then pushes nothing.
            Logger.logInfo("WidgetController.updateRemoteViews(), info is null, locationId="
                    + resolvedId + ", skipped");
            return null;
        } else {
            MomentModel model = this.widgetData.getMomentModel();
            MomentWeather weather = model.weather;
            this.setTextAndColor(views, R.id.location_name, info.formatTitle());
            String text = WeatherUtil.formatTemperature(weather, false, false);
            this.setTextAndColor(views, R.id.temperature, text);
            // The temperature box spans a fraction of the width minus both side margins, clamped
            // at 0, and is at most 56 dp tall. At density 2 with a width of 600 px this gives
            // round(600 × 1/3) − 2×4 = 192 px, or in the 145 layout round(600 × 0.4) − 2×8 = 224
            // px.
            if (height > 0) {
                TextSizeCalculator calculator = new TextSizeCalculator(this.context);
                int heightMax = DisplayUtils.dpToPx(this.context, 56);
                int top = Math.round(DisplayUtils.dpToPxFloat(this.context, 7.5F));
                int horMargin = DisplayUtils.dpToPx(this.context, 2);
                float horInset = 0.33333334F;
                if (small) {
                    top = DisplayUtils.dpToPx(this.context, 3);
                    horMargin = DisplayUtils.dpToPx(this.context, 4);
                    horInset = 0.4F;
                }

                int widthMax = Math.round((float) width * horInset) - horMargin * 2;
                int clampedWidth = widthMax;
                if (widthMax < 0) {
                    clampedWidth = 0;
                }

                TextBounds bounds = calculator.layoutText(clampedWidth, heightMax, text, top);
                RemoteViewLayouts.setTextSizePx(views, R.id.temperature, bounds.textSize);
                views.setViewPadding(R.id.temperature, 0, bounds.top, 0, bounds.bottom);
            }

            WidgetStyleHelper.setWeatherIcon(views, R.id.weather_icon, this.getTheme().resolveIconSet(this.context),
                    this.widgetData.getMomentModel());
            String windText = WeatherUtil.formatWindSpeed(weather);
            boolean isEnabled = Config.logEnabled;
            this.setTextAndColor(views, R.id.wind_speed, windText);
            windText = WeatherUtil.formatWindDirection(weather);
            isEnabled = Config.logEnabled;
            this.setTextAndColor(views, R.id.wind_direction, windText);
            this.setTextAndColor(views, R.id.description, WeatherUtil.formatDescription(weather));
            this.updatePressure(views, R.id.pressure);
            String feelsLike = WeatherUtil.formatFeelsLike(weather);
            isEnabled = Config.logEnabled;
            this.setTextAndColor(views, R.id.feels_like, feelsLike);
            this.setTextAndColor(views, R.id.humidity, WeatherUtil.formatHumidity(weather));
            this.setTextAndColor(views, R.id.update_time, WeatherUtil.formatUpdateTime(weather,
                    model.moment.isLive()));
            this.setTextAndColor(views, R.id.dew_point, WeatherUtil.formatDewPoint(weather));
            this.setTextAndColor(views, R.id.sunrise, MomentModelUtil.formatSunrise(model));
            this.setTextAndColor(views, R.id.sunset, MomentModelUtil.formatSunset(model));
            // The buttons container follows the widget info only when the theme finds one for this
            // widget id; otherwise the layout's default stays.
            WidgetInfo widgetInfo = this.getTheme().getWidgetInfo(this.getWidgetId());
            if (widgetInfo != null) {
                boolean isVisible = widgetInfo.isVisible();
                RemoteViewLayouts.setVisible(views, R.id.buttons_container, isVisible);
            }

            WidgetStyleHelper.setRefreshState(views, this.getTheme(), this.isRefreshing);
            // The in-widget configuration button is hidden on API 31 and up and shown below it.
            if (Build.VERSION.SDK_INT >= 31) {
                onTop = 0;
            } else {
                onTop = 1;
            }

            RemoteViewLayouts.setVisible(views, R.id.configuration, onTop != 0);
            // Click handlers are attached after all content, so the root intent and the saver's
            // views go onto the finished views.
            views = this.applyClickHandlers(views);
            return views;
        }
    }

    /**
     * The event counts when its location equals either the widget location's id or its resolved
     * id. On a match the moment is copied, and the model is invalidated and re-applied. The widget
     * is redrawn either way.
     */
    private void handleMomentEvent(Event event) {
        MomentChangeEvent e = (MomentChangeEvent) event;
        if (Utils.equalsNullSafe(this.widgetData.getLocation().getId(), e.locationId) ||
                Utils.equalsNullSafe(this.widgetData.getLocation().getResolvedId(),
                        e.locationId)) {
            MomentModel model = this.widgetData.getMomentModel();
            model.moment.assign(e.moment);
            model.invalidateAll();
            model.apply();
        }

        this.updateViews();
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        super.onAppWidgetOptionsChanged(newOptions);
        this.updateViews();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        if (this.widgetData == null) {
            return;
        }

        if (!this.isActive()) {
            return;
        }

        Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        if(locationId == null) {
            return;
        }

        this.openLocation();
    }

    @Override
    public RemoteViews createRemoteViews() {
        boolean isEnabled = Logger.enabled;
        Bundle options = this.getWidgetOptions();
        WidgetOptions info = new WidgetOptions(options);
        int orientation = this.context.getResources().getConfiguration().orientation;
        boolean portrait;
        int height;
        int width;

        if (orientation == 1) {
            portrait = true;
        } else {
            portrait = false;
        }

        if (portrait) {
            height = info.maxHeight;
        } else {
            height = info.minHeight;
        }

        if (portrait) {
            width = info.minWidth;
        } else {
            width = info.maxWidth;
        }

        int heightPx = DisplayUtils.dpToPx(this.context, height);
        int widthPx = DisplayUtils.dpToPx(this.context, width);
        List<SizeF> sizes = info.getSizes();
        RemoteViews newMargins;
        // On API 31 and up with reported sizes, each dp size becomes a pixel-sized layout in a
        // size-mapped RemoteViews, and the launcher picks the one that fits.
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            Map<SizeF, RemoteViews> layouts = new HashMap<>();
            Iterator<SizeF> iterator = sizes.iterator();

            while (iterator.hasNext()) {
                SizeF size = iterator.next();

                RemoteViews views = this.createRemoteViews(Math.round(DisplayUtils.dpToPxFloat(
                                this.context, size.getWidth())),
                        Math.round(DisplayUtils.dpToPxFloat(this.context, size.getHeight())));
                // One unresolved size cancels the whole update rather than pushing a partial map.
                if (views == null) {
                    return null;
                }
                // Under the device theme each layout is nested inside empty_layout before it goes
                // into the map.
                if (this.getTheme().theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
                    RemoteViews root = new RemoteViews(this.context.getPackageName(),
                            R.layout.empty_layout);
                    root.addView(R.id.empty_layout_root, views);
                    views = root;
                }

                newMargins = views;
                layouts.put(size, newMargins);
            }

            newMargins = new RemoteViews(layouts);
        } else {
            // Used before API 31, or when the options report no sizes.
            newMargins = this.createRemoteViews(widthPx, heightPx);
        }

        return newMargins;
    }

    @Override
    protected void onDispose() {
        // The saver is released first, then all three listeners are removed; widgetData must still
        // be set here.
        this.widgetDataSaver.dispose();
        this.widgetDataSaver = null;
        this.widgetData.getMomentModel().onChange.remove(this.onMomentChanged);
        AppHost.getInstance().getWeatherDataSource().onChange.removeListener(this.onWeatherChanged);
        AppHost.getInstance().removeOrientationListener(this.orientationListener);
    }

    @Override
    protected void onStart() {
        // The first draw happens before subscribing, so the widget shows content even if no change
        // event arrives.
        this.updateViews();
        this.widgetData.getMomentModel().onChange.add(this.onMomentChanged);
        AppHost.getInstance().getWeatherDataSource().onChange.add(this.onWeatherChanged);
        this.widgetDataSaver.start();
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void updateWidget() {
        // A null result means the location could not be found, and the widget keeps its previous
        // content.
        RemoteViews views = this.createRemoteViews();
        if (views == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
        appWidgetManager.updateAppWidget(this.getWidgetId(), views);
    }

    private void onOrientationChanged(boolean portrait) {
        this.updateViews();
    }

    private void onWeatherEvent(Event e) {
        this.updateViews();
    }
}
