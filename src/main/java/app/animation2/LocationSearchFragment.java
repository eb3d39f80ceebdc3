/*
 * Runs a TV location search screen. Each query of three or more characters, or any query for which
 * containsCjk is true, starts a JSON download from the location server, and the finish listener
 * fills the results adapter with one row per returned location, or with an info or error row.
 * Clicking a location row parses its stored JSON and calls selectLocation, which finishes the
 * activity at once when LocationInfoCollection already has the location, or otherwise shows a
 * LocationInfoLoadFragment and finishes once its result signal delivers a non-null info. The
 * activity result carries the normalized id and the name as extras.
 */
package app.animation2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.task.TaskEvent;

import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.server.LocationServer;

import app.util2.TextUtils2;
import app.util3.Utils;
import jsonutil.JsonFields;
import log.Logger;
import search.BaseSearchFragment;
import i18n.Strings;

/**
 * Registered with setSearchResultProvider in onCreate, so the base fragment takes rows from
 * getResultsAdapter and passes query text to onQueryTextChange and onQueryTextSubmit.
 */
public class LocationSearchFragment extends BaseSearchFragment implements BaseSearchFragment.SearchResultProvider {
    /**
     * Last query given to startSearch; the finish listener reads it for the nothing-found message
     * and for the containsCjk check.
     */
    private String query;
    private TextView hintTextView;

    /**
     * Starts a search for the query stored in it; both query handlers overwrite that query and
     * remove it from handler, and onPause clears every callback on handler.
     */
    private class SearchRunnable implements Runnable {
        public String query;

        @Override
        public void run() {
            startSearch(query);
        }
    }

    /**
     * Bound to the thread that creates the fragment; onPause removes all its pending callbacks and
     * messages.
     */
    private final Handler handler = new Handler();
    private SearchRunnable searchRunnable = new SearchRunnable();
    /**
     * Result rows, each wrapping a SearchItem as its header item; created in onCreate and cleared
     * on every query change, on submit and when a download finishes.
     */
    private ArrayObjectAdapter resultsAdapter;
    private String language;
    /**
     * Set by selectLocation; finishWithLocation reads the name from the locationName field rather
     * than from a parameter.
     */
    private String locationId;
    private String locationName;
    /**
     * Current download; each startSearch cancels the previous task before replacing it, and the
     * finish listener sets it to null after a load without error.
     */
    private JsonDownloadTask jsonLoadTask;
    private RsError loadError;
    /**
     * Result callback of the failed task's event; clicking the error row calls it with true, true.
     */
    private TaskEvent.ResultCallback errorRetryAction;

    /**
     * Rebuilds the rows when the current download signals that it has finished, reading the task
     * from jsonLoadTask rather than from the event.
     */
    private EventListener onLoadFinishListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            TaskEvent te = (TaskEvent) e;
            JsonDownloadTask task = jsonLoadTask;
            RsError error = task.getError();
            resultsAdapter.clear();
            // On error the event is marked, and the task and this listener stay attached, so the
            // stored callback can retry the same task from the single error row.
            if (error != null) {
                Logger.trace("onLoadFinish(), error...\n" + error.getMessage());
                te.mark();
                Row row = new Row(new SearchItem("error", Strings.translate("Network error") + ". " + Strings.translate("Click to try again."), null));
                resultsAdapter.add(row);
                errorRetryAction = te.getResultCallback();
                loadError = error;
                return;
            }
            // Detaches before the cancelled check, so a cancelled task also stops notifying this
            // listener.
            jsonLoadTask.onFinishSignal.removeListener(this);
            jsonLoadTask = null;
            if (task.isCancelled()) {
                return;
            }
            boolean cyrillic = TextUtils2.INSTANCE.containsCjk(query);
            JsonArray locationsJson = task.getJsonArray();
            // An empty array shows a nothing-found row only for queries longer than two characters
            // or with containsCjk true; the query handlers let shorter queries through only when
            // containsCjk is true.
            if (locationsJson.size() == 0 && (cyrillic || query.length() > 2)) {
                Row row = new Row(new SearchItem("info", Strings.format("Nothing was found for \"{0}\"", query), null));
                resultsAdapter.add(row);
            }
            int n = locationsJson.size();
            for (int i = 0; i < n; i++) {
                JsonElement element = locationsJson.get(i);
                // Elements that are not JSON objects are skipped without a row.
                if (!(element instanceof JsonObject)) continue;
                JsonObject o = (JsonObject) element;
                // The row stores geoname_id as its type, value as its label and the whole object
                // as pretty JSON, which the click listener parses again to read geoname_id and
                // name.
                String id = JsonHelper.getStringOrNull(o, "geoname_id");
                String name = JsonHelper.getStringOrNull(o, "value");
                String json = JsonHelper.encodePretty(o);
                Row row = new Row(new SearchItem(id, name, json));
                resultsAdapter.add(row);
            }
        }
    };
    private String serverUrl;

    /**
     * Asks the package manager whether this app holds the permission; it dereferences getActivity,
     * so it is only called from onCreate, once the fragment is attached.
     */
    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName());
    }

    private void startVoiceSearch() {
        try {
            // Request code 16 is the one onActivityResult handles; a missing recognizer activity
            // is logged instead of crashing.
            startActivityForResult(createRecognizerIntent(), 16);
        } catch (ActivityNotFoundException | NullPointerException e) {
            Logger.INSTANCE.error("Cannot find activity for speech recognizer", e);
        }
    }

    /**
     * The locationId parameter shadows the field, while the name is read from the locationName
     * field. That field is set by selectLocation before either path finishes.
     */
    private void finishWithLocation(String locationId, LocationInfo info) {
        // A null info returns without setting any result, so the activity stays open.
        if (info == null) {
            Logger.logInfo("info is null, skipped");
            return;
        }
        // The parameter, not the field, is normalized and sent as extraLocationId.
        locationId = LocationId.normalizeId(locationId);
        Intent intent = new Intent();
        intent.putExtra("extraLocationId", locationId);
        intent.putExtra("extraName", locationName);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Finishes at once when the id is already in LocationInfoCollection; otherwise stores id and
     * name and puts a LocationInfoLoadFragment on main_dock, on the back stack, whose result
     * signal goes to onLocationInfoLoadedListener.
     */
    private void selectLocation(String locationId, String locationName) {
        LocationInfo info = LocationInfoCollection.getOrNull(locationId);
        if (info != null) {
            this.locationName = locationName;
            finishWithLocation(locationId, info);
            return;
        }
        this.locationId = locationId;
        this.locationName = locationName;
        // Only one load fragment may run; onLocationInfoLoadedListener clears infoFragment, and a
        // second selection before that throws.
        if (infoFragment != null) {
            throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
        }
        infoFragment = new LocationInfoLoadFragment();
        infoFragment.locationId = locationId;
        infoFragment.locationName = locationName;
        infoFragment.resultSignal.addListener(onLocationInfoLoadedListener);
        getFragmentManager().beginTransaction().replace(yo.app.R.id.main_dock, infoFragment).addToBackStack(null).commit();
    }

    /**
     * Appends a Loading row that stays until the finish listener clears the adapter; the URL asks
     * the server for at most 100 results.
     */
    private void startSearch(String query) {
        this.query = query;
        // Cancelling the older task stops its results from being shown, since the finish listener
        // drops cancelled tasks.
        if (jsonLoadTask != null) jsonLoadTask.cancel();
        String url = LocationServer.composeLocationSearchUrl(serverUrl, query, language, 100, "tv");
        Row row = new Row(new SearchItem("info", Strings.translate("Loading") + "...", null));
        resultsAdapter.add(row);
        jsonLoadTask = new JsonDownloadTask(url);
        jsonLoadTask.onFinishSignal.addListener(onLoadFinishListener);
        jsonLoadTask.start();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        resultsAdapter.clear();

        hintTextView.setVisibility(View.GONE);

        // Short queries are ignored unless containsCjk is true for them: "Ro" (length 2) returns
        // false and leaves the list empty, while "Rom" starts a search.
        boolean ignore = !TextUtils2.INSTANCE.containsCjk(query) && query.length() < 3;
        if (ignore) {
            handler.removeCallbacks(searchRunnable);
            return false;
        }

        if (!TextUtils.isEmpty(query)) {
            searchRunnable.query = query;
            handler.removeCallbacks(searchRunnable);
            startSearch(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        resultsAdapter.clear();

        boolean ignore = !TextUtils2.INSTANCE.containsCjk(query) && query.length() < 3;
        // The hint shows only while the query is ignored.
        hintTextView.setVisibility(ignore ? View.VISIBLE : View.GONE);
        // The offsets are applied as translations from the hint's layout position, so repeated
        // short entries keep the hint in the same place.
        if (ignore) {
            // Place the hint below the search bar, after the search frame and orb
            int padding = getResources().getDimensionPixelSize(yo.app.R.dimen.base_content_margin);
            // The x offset sums the start margins of search frame, orb and search bar plus the
            // frame's width; margins 24, 8 and 16 with a width of 80 give 128 pixels, and views
            // without margin params add nothing.
            View searchFrame = getSearchFrame();
            int offsetX = 0;
            if (searchFrame.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) searchFrame.getLayoutParams();
                offsetX += MarginLayoutParamsCompat.getMarginStart(mlp);
            }
            offsetX += searchFrame.getWidth();
            View searchOrb = getSearchOrb();
            if (searchOrb.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) searchOrb.getLayoutParams();
                offsetX += MarginLayoutParamsCompat.getMarginStart(mlp);
            }
            View searchBarView = getSearchBarView();
            if (searchBarView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) searchBarView.getLayoutParams();
                offsetX += MarginLayoutParamsCompat.getMarginStart(mlp);
            }
            RelativeLayout titleLayout = getTitleLayout();
            // The y offset is the title layout's top margin plus its height plus
            // base_content_margin, so the hint sits below the title area.
            int offsetY = 0;
            if (titleLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                offsetY += mlp.topMargin;
            }
            offsetY += titleLayout.getHeight();
            offsetY += padding;

            hintTextView.setTranslationX(offsetX);
            hintTextView.setTranslationY(offsetY);
        }


        if (ignore) {
            handler.removeCallbacks(searchRunnable);
            return false;
        }

        if (!TextUtils.isEmpty(query)) {
            searchRunnable.query = query;
            handler.removeCallbacks(searchRunnable);
            startSearch(query);
        }
        return true;
    }

    /**
     * Routes a click by the item's type: the error row retries, info rows do nothing and any other
     * row is a location.
     */
    private final class SearchItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            SearchItem si = (SearchItem) item;
            if (Utils.equalsNullSafe(si.type, "error")) {
               // The finish listener stayed attached to the failed task, so a later finish event
               // from that task rebuilds the rows.
               errorRetryAction.onResult(true, true);
               resultsAdapter.clear();
               return;
            }
            if (Utils.equalsNullSafe(si.type, "info")) {
                return;
            }
            JSONObject locationJson = null;
            try {
                locationJson = new JSONObject(si.json);
            } catch (JSONException je) {
                Logger.logException(je);
            }
            // The id is normalized here and again in finishWithLocation.
            String id = LocationId.normalizeId(JsonFields.getString(locationJson, "geoname_id"));
            String name = JsonFields.getString(locationJson, "name");
            selectLocation(id, name);
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle(" - " + Strings.translate("Location Search"));
        // The server URL extra is required and its absence throws during creation, while a missing
        // language extra stays null and is passed on as it is.
        serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
        if (serverUrl == null) throw new RuntimeException("myServerUrl is null");
        language = getActivity().getIntent().getStringExtra("extraLanguage");
        resultsAdapter = new ArrayObjectAdapter(new LocationSearchResultPresenter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new SearchItemClickListener());

        if (!hasPermission(android.Manifest.permission.RECORD_AUDIO)) {
            // Without RECORD_AUDIO permission, voice search goes through the recognizer activity
            setSpeechRecognitionCallback(() -> startVoiceSearch());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hint view is part of the activity layout, not of this fragment's view, so it is
        // looked up through getActivity.
        hintTextView = getActivity().findViewById(yo.app.R.id.search_underline_hint);
        hintTextView.setText(Strings.translate("Enter at least 3 characters"));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Drops pending callbacks and cancels the running download when the fragment pauses;
        // jsonLoadTask keeps its reference until its finish listener runs.
        handler.removeCallbacksAndMessages(null);
        if (jsonLoadTask != null) {
            jsonLoadTask.cancel();
        }
        super.onPause();
    }

    /**
     * Header item carrying a row's kind and data: type is "error", "info" or a location's
     * geoname_id, and json is null for error and info rows.
     */
    private static class SearchItem extends HeaderItem {
        public String label;
        public String type;
        public String json;

        public SearchItem(String type, String label, String json) {
            super(label);
            this.label = label;
            this.type = type;
            this.json = json;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        // The same adapter instance serves the whole fragment life; rows are changed in place.
        return resultsAdapter;
    }

    /**
     * Handle voice search result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 16 from startVoiceSearch is handled; a successful result goes to
        // setSearchQuery with true, and other results are ignored.
        switch (requestCode) {
            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    setSearchQuery(data, true);
                }
                break;
        }
    }

    /**
     * Load fragment for a location not yet in LocationInfoCollection; non-null only between
     * selectLocation and its result event.
     */
    private LocationInfoLoadFragment infoFragment;

    /**
     * Detaches and forgets the load fragment before finishing, so a later selection can start a
     * new one; it uses the fragment's own locationId, and a null info leaves the search screen
     * open.
     */
    private EventListener onLocationInfoLoadedListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            infoFragment.resultSignal.removeListener(this);
            String locationId = infoFragment.locationId;
            LocationInfo info = infoFragment.locationInfo;
            infoFragment = null;
            if (info != null) {
                finishWithLocation(locationId, info);
            }
        }
    };
}
