/*
 * Lets the user choose the current-weather provider and shows each provider's latest temperature
 * and icon for the selected station. onCreateGuidedActions builds one row per provider with a
 * progress icon and checks the stored provider. onStart starts a parallel CompositeTask with one
 * WeatherLoadTask per provider, and each finished subtask makes loadListener rebuild that row from
 * the weather cache. Clicks only record the selection. On a change, isGuidanceEnabled may ask
 * whether the "foreca" provider should also supply the forecast and whether to apply the choice to
 * the location. onStop saves any changed selection and cancels loading.
 */
package app.settings.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.core.AppHost;
import app.core2.Config;
import app.time.DateTimeUtil;

import astro.riseset.SolarTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import weather.settings.CurrentWeatherProviderListController;
import weather.settings.ProviderEntry;
import weather.settings.WeatherItem;
import weather.settings.WeatherSettingsUtil;

import widget.icon.WidgetIconHelper;

import i18n.Strings;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord;
import yo.lib.mp.model.weather.cache.WeatherCache;
import yo.lib.mp.model.weather.cache.WeatherCacheRecord;

import app.collections.CollectionUtils;

public class WeatherProvidersFragment extends BaseGuidedStepFragment {
    /**
     * Created lazily by getAstroCalculator and reused for every isNightAt call.
     */
    private SolarTracker astroCalculator;
    private WeatherSettingsUtil locationSource;
    private List<ProviderEntry> providers;
    private String selectedProviderId;
    private String initialProviderId;
    /**
     * Row of the last click, or of the initially checked row. It picks the checked row while
     * selectedProviderId is null and supplies the provider name in the confirmation dialog.
     */
    private int selectedIndex;
    /**
     * Computed once when the rows are built and used to choose day or night icons.
     */
    private boolean isNightTime;
    private WeatherIconPicker iconPicker;
    /**
     * Set in onStop and cleared in onStart; loadListener ignores results while it is true.
     */
    private boolean isStopped;

    /**
     * Read by needsForecastPrompt; cancelling the forecast dialog sets it to true.
     */
    private boolean canAskForForecast = true;
    /**
     * Set when the user accepts the forecast prompt; applyProviderSelection then also resets the
     * location's forecast provider.
     */
    private boolean useForecastToo;

    /**
     * Non-null while a load round runs, which stops loadAllProviderWeather from starting another;
     * cleared by finishListener or by onStop.
     */
    private CompositeTask loadTask;

    private EventListener finishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // loadTask may already be null here because onStop clears it, so the check avoids
            // dereferencing it.
            if (finishListener == null || loadTask == null) return;
            loadTask.onFinishSignal.remove(finishListener);
            loadTask = null;
        }
    };

    private EventListener loadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (isStopped) {
                return;
            }
            // Each subtask is a WeatherLoadTask, so the cast holds; the listener then detaches
            // from that subtask only.
            WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTask();
            task.onFinishSignal.remove(this);
            WeatherRequest request = task.getRequest();
            int index = CollectionUtils.indexOf(providers, new CollectionUtils.Predicate<ProviderEntry>() {
                @Override
                protected boolean matches() {
                    // Load requests use null for the default entry, so a null provider id matches
                    // the row whose id is "default".
                    if (request.getProviderId() == null) {
                        return "default".equals(item.providerId);
                    }
                    return item.providerId.equals(request.getProviderId());
                }
            });
            // If no entry matches, indexOf returns -1 and there is no row to update.
            if (index < 0) return;
            updateProviderItem(index);
        }
    };

    /**
     * Yes also clears the location's own provider choice before storing the global one; either
     * answer closes this page.
     */
    private void onUseProviderConfirmed(DialogInterface dialoginterface, int i) {
        applyProviderSelection(true);
        popFragment();
    }

    private void onUseProviderDeclined(DialogInterface dialoginterface, int j) {
        applyProviderSelection(false);
        popFragment();
    }

    /**
     * Accepting sets the forecast provider to "foreca" at once. The page closes here only if
     * tryApplyProvider applied the choice without raising the location dialog; otherwise that
     * dialog's answer closes it.
     */
    private void onForecastConfirmed(DialogInterface dialoginterface, int i) {
        useForecastToo = true;
        WeatherManager.setProviderId("forecast", "foreca");
        if (tryApplyProvider()) {
            popFragment();
        }
    }

    private void onForecastDeclined(DialogInterface dialoginterface, int j) {
        if (tryApplyProvider()) {
            popFragment();
        }
    }

    /**
     * Example: a selection of "foreca-nowcasting" with a stored forecast provider of "default"
     * returns true; if the forecast provider is already "foreca", it returns false.
     */
    private boolean needsForecastPrompt() {
        if (!canAskForForecast) return false;
        return ("foreca".equals(selectedProviderId) || "foreca-nowcasting".equals(selectedProviderId)) &&
                !"foreca".equals(WeatherManager.getProviderId("forecast"));
    }

    private void showUseProviderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // selectedIndex must point at the chosen row, since that row supplies the provider name.
        builder.setMessage(Strings.format("Do you want to use \"{0}\" for \"{1}\"?", providers.get(selectedIndex).name, locationSource.getCityLocation().getName()));
        builder.setPositiveButton(Strings.localize("Yes"), (dialoginterface, i) -> onUseProviderConfirmed(dialoginterface, i));
        builder.setNegativeButton(Strings.localize("No"), (dialoginterface, j) -> onUseProviderDeclined(dialoginterface, j));
        builder.create().show();
    }

    private void showForecastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Strings.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca")));
        builder.setPositiveButton(Strings.localize("Yes"), (dialoginterface, i) -> onForecastConfirmed(dialoginterface, i));
        builder.setNegativeButton(Strings.localize("No"), (dialoginterface, j) -> onForecastDeclined(dialoginterface, j));
        // Cancelling the forecast dialog applies nothing and leaves the stored providers
        // unchanged.
        builder.setOnCancelListener((dialogInterface) -> onDialogCancelled(dialogInterface));
        builder.create().show();
    }

    /**
     * Rebuilds row i from the cached current weather for the station and that row's provider, then
     * swaps it into the action list.
     */
    private void updateProviderItem(int i) {
        AppHost.getInstance().getModel().update();
        ProviderEntry entry = providers.get(i);
        GuidedAction action = getActions().get(i);
        String name = entry.name;

        WeatherItem item = new WeatherItem();
        // Added to the picker's result to form the drawable id used below.
        int iconSet = WidgetIconHelper.instance.getIconRes();

        WeatherCache cache = WeatherManager.getCache();
        LocationInfo info = locationSource.getStationLocation();
        String providerId = entry.providerId;
        //map 'default' to null
        if ("default".equals(providerId)) {
            providerId = null;
        }
        WeatherRequest request = new WeatherRequest(info.getId(), "current", providerId);
        WeatherCacheRecord weatherCacheItem = cache.getRecord(request, false);
        int iconRes;
        String description;

        // No record, or no loaded weather, gives a transparent icon and an empty description. This
        // still replaces the progress icon, because the resource id is positive.
        if (weatherCacheItem == null || !weatherCacheItem.isWeatherLoaded) {
            iconRes = R.drawable.transparent_rect;
            description = "";
        }
        else{
            // Records for "current" requests are cast to CurrentWeatherRecord to read the weather.
            MomentWeather weather = ((CurrentWeatherRecord) weatherCacheItem).getWeather();
            item.text = WeatherUtil.formatTemperature(weather, false, false);
            iconRes = iconPicker.pickForDayTime(weather, isNightTime);
            iconRes += iconSet;
            description = WeatherUtil.formatTemperature(weather, true, false);
        }
        // A copy is edited and passed to setActions so the list shows the rebuilt row; the old
        // row's title is kept.
        List<GuidedAction> actions = new ArrayList<>(getActions());
        GuidedAction.Builder builder = new GuidedAction.Builder(getActivity()).id(i).title(action.getTitle()).checkSetId(1).description(description);
        action = builder.build();
        if (iconRes > 0) {
            // mutate gives this row its own drawable state, so the white tint and the alpha of 204
            // (255 × 0.8) don't change other uses of the resource.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), iconRes).mutate();
            drawable.setColorFilter(Color.WHITE , PorterDuff.Mode.SRC_ATOP);
            drawable.setAlpha((int) (255 * 0.8f));
            action.setIcon(drawable);
        }
        // A null selectedProviderId means the default entry was clicked, so the clicked index
        // decides which row is checked.
        if (selectedProviderId == null ? i == selectedIndex : entry.providerId.equals(selectedProviderId)) {
            action.setChecked(true);
        }
        actions.set(i, action);
        setActions(actions);
    }

    /**
     * With checkForecastToo, the location's current provider is reset first, plus its forecast
     * provider if useForecastToo is set. The global current provider is then stored, with null
     * written as "default".
     */
    private void applyProviderSelection(boolean checkForecastToo) {
        String providerId = selectedProviderId;
        if (checkForecastToo) {
            locationSource.resetProvider("current");
            if (useForecastToo) {
                locationSource.resetProvider("forecast");
            }
        }
        WeatherManager.setProviderId("current", providerId == null ? "default" : providerId);
    }

    /**
     * When the location has its own current provider, shows the location dialog and returns false,
     * leaving the apply to that dialog's buttons. Otherwise applies the choice globally and
     * returns true.
     */
    private boolean tryApplyProvider() {
        if (locationSource.getProviderId("current") != null) {
            showUseProviderDialog();
            return false;
        }
        applyProviderSelection(false);
        return true;
    }

    private void loadAllProviderWeather() {
        // A round already in flight makes this a no-op.
        if (loadTask != null) return;
        CompositeTask task = new CompositeTask();
        loadTask = task;
        AppHost.getInstance().getModel().update();
        for (int i = 0; i < providers.size(); i++) {
            ProviderEntry entry = providers.get(i);
            LocationInfo info = locationSource.getStationLocation();
            String providerId = entry.providerId;
            if ("default".equals(providerId) || "".equals(providerId)) providerId = null;
            WeatherRequest request = new WeatherRequest(info.getId(), "current", providerId);
            request.clientItem = "tvCurrentProviders";

            WeatherCacheRecord record = WeatherManager.getCache().getRecord(request, false);
            // Rows with an updated cached record are painted at once, and a load task is still
            // queued for them.
            if (record != null && record.isUpdated()) {
                updateProviderItem(i);
            }
            Task2 subTask = new WeatherLoadTask(request);
            subTask.onFinishSignal.add(loadListener);
            // Subtasks are added with the "parallel" mode; loadListener handles each subtask and
            // finishListener the whole round.
            task.add(subTask, true, "parallel");
        }
        task.onFinishSignal.add(finishListener);
        task.start();
    }

    public SolarTracker getAstroCalculator() {
        if (this.astroCalculator == null){
            this.astroCalculator = new SolarTracker();
        }
        return this.astroCalculator;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        boolean assertLog = Config.logEnabled;
        int index = (int) action.getId();
        ProviderEntry item = providers.get(index);
        String providerId = item.providerId;
        // Normalizes "default" and the empty id to null, so saving writes "default".
        selectedProviderId = ("default".equals(providerId) || "".equals(providerId)) ? null : providerId;
        selectedIndex = index;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onCreateGuidedActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        locationSource = new WeatherSettingsUtil();
        locationSource.loadSelectedLocation();
        iconPicker = new WeatherIconPicker();
        long moment = DateTimeUtil.now();
        // requireNonNull throws if the selected location has no station location.
        isNightTime = this.isNightAt(moment, Objects.requireNonNull(locationSource.getStationLocation()));
        List<ProviderEntry> items = CurrentWeatherProviderListController.getProviderEntries();

        String selectedProvider = "default";
        String providerId = WeatherManager.getProviderId("current");
        if (providerId != null) {
            selectedProvider = providerId;
        }
        initialProviderId = selectedProvider;
        selectedProviderId = selectedProvider;

        for (int i = 0; i < items.size(); i++) {
            ProviderEntry item = items.get(i);
            // Titles read "Name ( station )" when the entry has a station, and just the name
            // otherwise.
            String stationName = item.station == null ? "" : " ( " + item.station.toString() + " )";
            String title = item.name + stationName;
            GuidedAction.Builder builder = new GuidedAction.Builder(getActivity()).id(i).title(title).checkSetId(1).description("");
            GuidedAction action = builder.build();
            if (item.providerId.equals(selectedProvider)) {
                // If no entry matches, initialProviderId keeps the stored id.
                initialProviderId = selectedProvider;
                selectedProviderId = selectedProvider;
                selectedIndex = i;
                action.setChecked(true);
            };
            // Every row starts with a progress icon until updateProviderItem rebuilds that row.
            action.setIcon(ContextCompat.getDrawable(requireActivity(), R.drawable.progress_drawable));
            actions.add(action);
        }
        providers =items;
    }


    @Override
    public GuidanceStylist.Guidance createGuidance(Bundle savedInstanceState) {
        String title = Strings.localize("Current weather");
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null, getString(R.string.app_name),
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_settings_white_48dp));
        return guidance;
    }

    @Override
    public boolean isGuidanceEnabled() {
        // Compares contents; a null selection after a stored "default" is not a change.
        boolean notSame = !Objects.equals(initialProviderId, selectedProviderId)
                && !("default".equals(initialProviderId) && selectedProviderId == null);
        // On a change, the forecast prompt comes first; otherwise tryApplyProvider either applies
        // the choice directly or opens the location dialog. Returns true only when a dialog was
        // shown, and false when nothing changed or the choice was applied.
        if (notSame) {
            if (needsForecastPrompt()) {
                showForecastDialog();
                return true;
            }
            if (!tryApplyProvider()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isHostReady()) return;
        // Cleared before loading, so results of the new round are handled.
        isStopped = false;
        loadAllProviderWeather();
    }

    @Override
    public void onStop() {
        if (!isHostReady())
        {
            super.onStop();
            return;
        }

        // Same change test as isGuidanceEnabled; a changed selection is stored globally and
        // applied through locationSource.
        if (!Objects.equals(initialProviderId, selectedProviderId)
                && !("default".equals(initialProviderId) && selectedProviderId == null)) {
            String providerId = selectedProviderId;
            WeatherManager.setProviderId("current", providerId == null ? "default" : providerId);
            locationSource.applyChanges();
        }
        if (loadTask != null) {
            // Cancelling and clearing the task lets the next onStart begin a fresh round.
            loadTask.cancel();
            loadTask = null;
        }
        isStopped = true;
        super.onStop();
    }

    public boolean isNightAt(long millis, @NonNull LocationInfo location) {
        SolarTracker calculator = this.getAstroCalculator();
        calculator.setTime(millis);
        // Negative solar elevation means the sun is below the horizon, so an elevation of -5.0
        // returns true and 0.0 returns false.
        return calculator.horizontalPosition(location.getEarthPosition()).getElevation() < 0.0;
    }

    private void onDialogCancelled(DialogInterface dialog) {
        // Only re-enables the forecast prompt; no provider is stored.
        canAskForForecast = true;
    }
}
