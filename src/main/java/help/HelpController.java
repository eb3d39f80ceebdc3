/*
 * Runs an in-app help flow as a small tree of AlertDialog pages: a root list of problems whose
 * entries open topic pages about current weather, forecast and a wrongly detected location. show()
 * prepares a WeatherSettingsUtil, builds the tree, locks orientation and opens the root. openPage
 * replaces whatever dialog is up, and the back key walks up through parent links. Topic buttons
 * and the report row call dismissAndReset, which closes the dialog, unlocks orientation and
 * dispatches on resultHolder, before handing off to another screen. When a weather settings screen
 * returns, its result releases the host's GL lock and applies the tracked settings changes.
 */
package help;

import app.core.AppHost;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.event.Signal;

import weather.settings.WeatherSettingsUtil;

import platform.Platform;

import app.core2.Analytics;

import app.landscape.MainFragment;

import app.activity2.ActivityResultController;

import app.intents.WeatherIntents;

import i18n.Strings;

import log.Logger;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.StationInfo;
import yo.lib.mp.model.weather.WeatherManager;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

public class HelpController {
    private MainFragment host;
    /**
     * Holds the one dialog on screen; dismissDialog clears it before openPage builds the next.
     */
    private AlertDialog dialog;
    private HelpPage rootPage;
    /**
     * Page whose dialog was last shown. It becomes null after back on the root, which lets
     * onPageDismissed unlock orientation.
     */
    private HelpPage currentPage;
    /**
     * Created anew on each show with the selected location loaded; applyChanges runs when a
     * settings screen opened from help returns.
     */
    private WeatherSettingsUtil pageTracker;
    /**
     * Attached to every page dialog through openPage, so a user-driven dismiss reports the end of
     * help with a null payload. Replacing a page does not reach it, since dismissDialog removes
     * the listener first.
     */
    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            HelpController.this.resultHolder.dispatch(null);
        }
    };
    private View.OnClickListener currentChangeListener = new View.OnClickListener() {
        public void onClick(View v) {
            Analytics.logEvent("help_current_change", null);
            // Help is finished (orientation unlocked, close result dispatched) before the settings
            // screen opens; the GL lock is released and changes applied once that screen returns.
            HelpController.this.dismissAndReset();
            Intent intent = new Intent(HelpController.this.host.getContext(), CurrentWeatherSettingsActivity.class);
            // Passes allow_station_settings as false to the settings screen.
            intent.putExtra("allow_station_settings", false);

            ActivityResultController activityResultController = HelpController.this.host.getActivityResultController();
            // The handler is registered before startRequest so it is in place when the result
            // arrives. It runs for any result, releasing the host's GL lock and applying changes
            // made in the settings screen.
            activityResultController.resultEvent.add(result ->
            {
                HelpController.this.host.releaseGlLock();
                HelpController.this.pageTracker.applyChanges();
            });
            activityResultController.startRequest(HelpController.this.host, intent);
        }
    };
    private View.OnClickListener forecastChangeListener = new View.OnClickListener() {
        public void onClick(View v) {
            Analytics.logEvent("help_forecast_change", null);
            HelpController.this.dismissAndReset();
            Intent intent = WeatherIntents.forecastWeatherIntent(null);
            ActivityResultController activityResultController = HelpController.this.host.getActivityResultController();
            // Same result handling as the current-weather change: the GL lock is released, then
            // changes are applied.
            activityResultController.resultEvent.add(result -> {
                HelpController.this.host.releaseGlLock();
                HelpController.this.pageTracker.applyChanges();
            });
            activityResultController.startRequest(HelpController.this.host, intent);
        }
    };
    private View.OnClickListener wrongLocationListener = new View.OnClickListener() {
        public void onClick(View v) {
            Analytics.logEvent("help_wrong_location_search_home", null);
            // Help is closed before the location search opens.
            HelpController.this.dismissAndReset();
            HelpController.this.host.openLocationSearch(true);
        }
    };
    /**
     * Fires with null each time help ends, either from a user dismiss through onDismissListener or
     * from dismissAndReset; each path dispatches once.
     */
    public Signal resultHolder = new Signal<>();

    /**
     * Node of the help tree. Type 1 marks a list page that shows its children, type 2 a topic
     * page, and id selects which builder openPage uses. parent is set by addChild and is what
     * goBack follows.
     */
    private static class HelpPage {
        private List<HelpPage> children;
        public String title;
        public String caption;
        public int type;
        public int id;
        public int iconResId;
        public HelpPage parent;

        private HelpPage() {
        }

        public void addChild(HelpPage p) {
            // children is created lazily, so a page that never gets a child keeps it null.
            if (this.children == null) {
                this.children = new ArrayList();
            }
            this.children.add(p);
            p.parent = this;
        }

        public String toString() {
            // Used by the openPage and dismiss logs.
            return super.toString() + String.format(": type=%d, title=%s", type, this.title);
        }
    }

    public HelpController(MainFragment host) {
        this.host = host;
    }

    public void show() {
        Analytics.logEvent("help_open", null);
        // A fresh tracker per show loads the currently selected location before any settings
        // screen can change it.
        this.pageTracker = new WeatherSettingsUtil();
        this.pageTracker.loadSelectedLocation();
        // Pages must exist and orientation must be locked before openPage runs, because its
        // dismiss handling unlocks orientation again.
        createPages();
        lockOrientation();
        openPage(this.rootPage);
    }

    public void detach() {
        this.host = null;
    }

    /**
     * Builds the tree fresh on each show. Children are added in display order, and ids 2, 3, 4, 5
     * and root id 100 are the values openPage and buildListPage switch on. The root always gets
     * the two weather topics, so its children list is never null when buildListPage iterates it.
     */
    private void createPages() {
        boolean providerAllowed;
        String forecastWrongTitle;
        HelpPage page;
        this.rootPage = new HelpPage();
        this.rootPage.id = 100;
        this.rootPage.type = 1;
        this.rootPage.title = Strings.translate("What happened?");
        String weatherWrongTitle = Strings.translate("Weather on screen doesn't match weather outside");
        HelpPage weatherWrong = new HelpPage();
        weatherWrong.id = 2;
        weatherWrong.type = 2;
        weatherWrong.title = weatherWrongTitle;
        weatherWrong.caption = weatherWrongTitle;
        weatherWrong.iconResId = R.drawable.ic_cloud_queue_grey_24dp;
        this.rootPage.addChild(weatherWrong);
        forecastWrongTitle = Strings.translate("Forecast doesn't come true");
        HelpPage forecastWrong = new HelpPage();
        forecastWrong.id = 3;
        forecastWrong.type = 2;
        forecastWrong.title = forecastWrongTitle;
        forecastWrong.caption = forecastWrongTitle;
        forecastWrong.iconResId = R.drawable.ic_cloud_queue_grey_24dp;
        this.rootPage.addChild(forecastWrong);
        // The wrong-location topic exists only while geolocation is enabled, so with it off the
        // root lists two or three entries.
        if (AppHost.getInstance().getModel().getLocationManager().isGeoLocationEnabled()) {
            providerAllowed = true;
        } else {
            providerAllowed = false;
        }
        if (providerAllowed) {
            String wrongLocationTitle = Strings.translate("Location is wrong");
            HelpPage wrongLocation = new HelpPage();
            wrongLocation.id = 4;
            wrongLocation.type = 2;
            wrongLocation.title = wrongLocationTitle;
            wrongLocation.caption = wrongLocationTitle;
            wrongLocation.iconResId = R.drawable.ic_my_location_grey_24dp;
            this.rootPage.addChild(wrongLocation);
        }
        // Russian-only topic with a fixed title and no icon. iconResId stays 0, so its row hides
        // the icon.
        if (Strings.isRussian()) {
            page = new HelpPage();
            page.id = 5;
            page.type = 2;
            page.title = "Виджет не обновляется";
            page.caption = "Виджет не обновляется";
            this.rootPage.addChild(page);
        }
    }

    private void openPage(HelpPage page) {
        Logger.logFormatted("HelpController", "openPage: %s", page);
        // Removing the old dialog without its listener keeps a page switch from unlocking
        // orientation or dispatching resultHolder.
        dismissDialog();
        // The widget page opens an external article instead of a dialog
        if (page.id == 5) {
            Analytics.logEvent("help_widget_update_problem", null);
            Platform.FeatureFlags.openUrl("https://support.example/widget-update-problem");
            // dismissAndReset does not dismiss again here, since dismissDialog already ran; it
            // unlocks orientation and ends help.
            dismissAndReset();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getHostActivity());
        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title);
        }
        // Ids are checked before type, so the root (id 100, type 1) falls through to the list
        // builder; a page matching none gets only its title.
        if (page.id == 2) {
            Analytics.logEvent("help_current", null);
            buildCurrentPage(builder);
        } else if (page.id == 3) {
            Analytics.logEvent("help_forecast", null);
            buildForecastPage(builder);
        } else if (page.id == 4) {
            Analytics.logEvent("help_wrong_location", null);
            buildWrongLocationPage(builder);
        } else if (page.type == 1) {
            buildListPage(builder, page);
        }
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return HelpController.this.onKey(dialog, keyCode, event);
            }
        });
        this.dialog = builder.create();
        // onPageDismissed runs first, deciding on unlocking while currentPage still names the
        // shown page; resultHolder fires after it.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                HelpController.this.onPageDismissed(page, dialog);
                HelpController.this.onDismissListener.onDismiss(dialog);
            }
        });
        // Set before show so that a dismiss of this dialog matches currentPage.
        this.currentPage = page;
        this.dialog.show();
    }

    private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Action 1 and key 4 are ACTION_UP and KEYCODE_BACK. Returning false leaves the key to the
        // dialog's own back handling. On the root, goBack sets currentPage to null, the dialog
        // closes, and onPageDismissed then unlocks orientation.
        if (event.getAction() == 1 && event.getKeyCode() == 4) {
            goBack();
        }
        return false;
    }

    private void onPageDismissed(HelpPage page, DialogInterface dialog) {
        Logger.logFormatted("HelpController", "onDismiss: %s", page);
        // A dismiss of a page other than currentPage leaves orientation locked; the null case
        // covers back on the root.
        if (this.currentPage == page || this.currentPage == null) {
            unlockOrientation();
        }
    }

    private void dismissDialog() {
        if (this.dialog != null) {
            // The listener is removed first, so this programmatic dismiss triggers neither
            // onPageDismissed nor resultHolder.
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    private void goBack() {
        if (this.currentPage != null) {
            HelpPage parent = this.currentPage.parent;
            // The root has no parent, so clearing currentPage marks help as finished for the
            // dismiss that follows.
            if (parent == null) {
                this.currentPage = null;
            } else {
                openPage(parent);
            }
        }
    }

    private void buildListPage(AlertDialog.Builder builder, HelpPage page) {
        final List<CharSequence> titles = new ArrayList();
        for (HelpPage p : page.children) {
            titles.add(p.title);
        }
        titles.toArray(new CharSequence[titles.size()]);
        View view = LayoutInflater.from(this.host.getHostActivity()).inflate(R.layout.help_page_list, null);
        final HelpPage helpPage = page;
        // The adapter reads page.children directly, so list positions match the indexes
        // onListItemClick uses.
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {
                return helpPage.children.size();
            }

            public HelpPage getItem(int position) {
                return (HelpPage) helpPage.children.get(position);
            }

            public long getItemId(int position) {
                return (long) position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                // Reuses a recycled row when ListView passes one.
                if (convertView == null) {
                    view = LayoutInflater.from(HelpController.this.host.getHostActivity()).inflate(R.layout.help_page_list_item, parent, false);
                } else {
                    view = convertView;
                }
                HelpPage page = getItem(position);
                ((TextView) view.findViewById(R.id.title)).setText(page.caption);
                ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
                // 4 is View.INVISIBLE and 0 is View.VISIBLE. A page without an icon keeps the
                // icon's space, so its caption stays aligned with rows that have icons.
                int i = 0;
                if (page.iconResId == 0) {
                    i = 4;
                }
                iconImageView.setVisibility(i);
                // Only positive resource ids are loaded.
                if (page.iconResId > 0) {
                    iconImageView.setImageResource(page.iconResId);
                }
                return view;
            }
        };
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        final HelpPage helpPage2 = page;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                HelpController.this.onListItemClick(helpPage2, adapterView, view, position, id);
            }
        });
        // 1 is CHOICE_MODE_SINGLE.
        listView.setChoiceMode(1);
        builder.setView(view);
        // Only the root shows the action section, a Report issue row wired to onReportIssueClick;
        // 0 is View.VISIBLE.
        if (page.id == 100) {
            View actionSection = view.findViewById(R.id.action_section);
            actionSection.setVisibility(0);
            actionSection.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HelpController.this.onReportIssueClick(v);
                }
            });
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_send_grey600_24dp);
            ((TextView) view.findViewById(R.id.title)).setText(Strings.translate("Report issue"));
        }
    }

    private void onListItemClick(HelpPage page, AdapterView adapterView, View view, int position, long id) {
        // position indexes the same children list as the adapter, e.g. row 1 on the root opens the
        // forecast topic.
        openPage((HelpPage) page.children.get(position));
    }

    private void onReportIssueClick(View view) {
        Analytics.logEvent("report_issue", null);
        // Help is ended before the support controller takes over, as with the other hand-off
        // buttons.
        dismissAndReset();
        this.host.getSupportController().reportIssue();
    }

    private void buildCurrentPage(AlertDialog.Builder builder) {
        boolean pws;
        Location location = getLocation();
        View view = LayoutInflater.from(this.host.getHostActivity()).inflate(R.layout.help_page_weather_provider, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        String text = Strings.translate("Usually, the weather doesn't match when:") + "\n• " + Strings.translate("The closest weather station is far away.") + "\n• " + Strings.translate("The weather often changes during the day.");
        // A missing station counts as not a private weather station.
        StationInfo station = location.getMainInfo().getStationInfo();
        if (station != null) {
            pws = station.isPws();
        } else {
            pws = false;
        }
        String stationName;
        // For a private station the generic reasons are replaced with a warning, and the location
        // line names the station instead of the provider.
        if (pws) {
            text = Strings.translate("The weather is reported from a Private Weather Station.") + " " + Strings.translate("This station may not be reliable.") + "\n\n" + Strings.translate("We strongly advise you to change the weather source.");
        }
        textView.setText(text);
        // The provider is resolved for the current request from the location's main id, then
        // turned into a display name.
        String providerName = WeatherManager.getProviderName("current", location.getLocationManager().resolveProviderId(location.getMainId(), "current"));
        if (pws) {
            stationName = station.getName();
        } else {
            stationName = providerName;
        }
        ((TextView) view.findViewById(R.id.location)).setText(Html.fromHtml(getLocationTitle() + ". " + Strings.translate("Current weather") + ": <b>" + stationName + "</b>"));
        ((TextView) view.findViewById(R.id.provider)).setVisibility(8);
        // The provider view is hidden (8 is View.GONE) because the name already appears in the
        // location line; the button opens the current weather settings.
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(Strings.translate("Change"));
        button.setOnClickListener(this.currentChangeListener);
        builder.setView(view);
    }

    private void buildForecastPage(AlertDialog.Builder builder) {
        Location location = getLocation();
        View view = LayoutInflater.from(this.host.getHostActivity()).inflate(R.layout.help_page_weather_provider, null);
        ((TextView) view.findViewById(R.id.text)).setText(Strings.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n\n" + Strings.translate("If the weather forecast is constantly wrong, try to change the weather service."));
        ((TextView) view.findViewById(R.id.location)).setText(Html.fromHtml(getLocationTitle() + ". " + Strings.translate("Weather forecast") + ": <b>" + WeatherManager.getProviderName("forecast", location.getLocationManager().resolveProviderId(location.getMainId(), "forecast")) + "</b>"));
        ((TextView) view.findViewById(R.id.provider)).setVisibility(8);
        // Same layout as the current page, without the private-station check; the button leads to
        // forecast settings.
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(Strings.translate("Change"));
        button.setOnClickListener(this.forecastChangeListener);
        builder.setView(view);
    }

    private void buildWrongLocationPage(AlertDialog.Builder builder) {
        // Uses a text-with-action layout whose button goes to location search.
        View view = LayoutInflater.from(this.host.getHostActivity()).inflate(R.layout.help_page_text_with_action, null);
        ((TextView) view.findViewById(R.id.text)).setText(Strings.translate("Unfortunately, automatic location search may be incorrect.") + "\n\n" + Strings.translate("Try to find your place manually."));
        Button button = (Button) view.findViewById(R.id.button);
        button.setText(Strings.translate("Find your location"));
        button.setOnClickListener(this.wrongLocationListener);
        builder.setView(view);
    }

    private Location getLocation() {
        // Read at build time, so each page shows the location selected when it opens.
        return this.host.getController().getLocationModel().getLocation();
    }

    private String getLocationTitle() {
        return this.host.getController().getLocationModel().getLocation().getMainInfo().formatTitle();
    }

    private void dismissAndReset() {
        // dismissDialog removes the listener before dismissing, so resultHolder fires once, here,
        // not twice.
        dismissDialog();
        unlockOrientation();
        this.resultHolder.dispatch(null);
    }

    private void lockOrientation() {
        // Locking is skipped when the platform flag disallows it, while unlockOrientation always
        // resets to unspecified.
        if (Platform.FeatureFlags.canLockOrientation()) {
            Logger.log("HelpController", "lockOrientation:");
            // SCREEN_ORIENTATION_USER_PORTRAIT
            this.host.getHostActivity().setRequestedOrientation(12);
        }
    }

    private void unlockOrientation() {
        Logger.log("HelpController", "unlockOrientationIfPossible:");
        // SCREEN_ORIENTATION_UNSPECIFIED
        this.host.getHostActivity().setRequestedOrientation(-1);
    }
}
