/*
 * Shows native banner ads inside host views, each keyed by a caller-chosen id. bindView records
 * the view and then either renders the stored ad for that id or starts a load. start and stop
 * toggle between the ads container and a remove-ads container that opens the full-version offer.
 * Three maps keyed by the same id hold the shared state: the bound view, its current loading
 * controller, and the received ad item. Every id needs a bound view before loadAd, renderAd or
 * stop runs on it.
 */
package ads

import android.content.Context
import android.location.Location
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.activity2.Intents
import yo.app.R
import app.ui2.GdprController
import app.ui2.ItemInfo
import app.ui2.ItemView
import app.ui2.LoadingController
import app.ui2.Options2
import app.ui2.Style
import app.ui2.ViewFactory
import log.Logger
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

class NativeBannerController(
    private val adsEnabled: Boolean
) {
    var debugEnabled: Boolean = false
    var debugTag: String = ""
    private var stopped = false
    /**
     * viewMap holds bound host views, adLoaders holds the latest controller per id, and adInfos
     * holds received ad items. An id missing from adInfos is treated as having no ad.
     */
    private val viewMap = HashMap<String, View>()
    private val adLoaders = HashMap<String, LoadingController>()
    private val adInfos = HashMap<String, ItemInfo>()

    private fun logMessage(message: String) {
        if (debugEnabled) {
            Logger.debug("NativeBannerViewController($debugTag)", message)
        }
    }

    /**
     * Creates a new controller for the id and replaces any earlier one in adLoaders, unless the
     * earlier one is still loading. The view must already be bound, or checkNotNull throws.
     */
    private fun loadAd(id: String) {
        logMessage("loadAd: $id")
        val loader = adLoaders[id]
        if (loader != null && loader.isLoading()) {
            return
        }
        val panelView = checkNotNull(viewMap[id])
        // The bound view's context is used to build the ad, so the ad is created against the
        // host's own context.
        val activity = panelView.context
        val adController = adController
        val builder = adController
            .createBuilder(activity, id)
            .setStyle(object : Style() {})
            .setOptions(object : Options2() {})
        val modelBuilder = adController.createModelBuilder()
        val setLocation: Boolean = YoModel.remoteConfig.getBoolean("ad_set_location")
        val info: LocationInfo? =
            LocationInfoCollection.getOrNull(locationManager.resolveId(locationManager.selectedId))
        // Location is attached only when LocationInfo exists for the selected id and the remote
        // flag ad_set_location is true.
        if (info != null && setLocation) {
            val position = info.earthPosition
            val location = Location("weatherapp")
            location.latitude = position.latitude
            location.longitude = position.longitude
            location.accuracy = 1000f
            modelBuilder.location = location
        }

        // The request is reset when GDPR consent is missing and also when ads are disabled for
        // this controller; either condition alone is enough.
        val gdpr = YoModel.ad.gdprController as GdprController?
        if (gdpr != null && !gdpr.hasConsent()) {
            modelBuilder.reset()
        }

        if (!adsEnabled) {
            modelBuilder.reset()
        }

        val controller = builder.build()
        controller.setModel(modelBuilder.build())
        adLoaders[id] = controller
    }

    private val adController: ViewFactory
        get() = TaskBuilder.viewFactory

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private fun fillHolder(
        holder: ItemView,
        info: ItemInfo
    ) {
        holder.detailView.text = info.title
        val title = holder.countView
        // Label text shrinks as the label grows. A label of 90 characters gets 12sp, 50 characters
        // gets 14sp, and 30 characters gets 18sp. A null label keeps 12sp and shows an empty
        // string.
        var textSize = 12f
        val label = info.label
        if (label != null) {
            textSize = if (label.length > 80) 12f else if (label.length > 40) 14f else 18f
        }
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        title.text = label ?: ""
        val button = holder.actionButton
        button.text = info.callToAction
        val icon = info.icon
        val iconView = holder.iconView
        // A missing icon is made INVISIBLE rather than GONE, so the icon keeps its space in the
        // layout.
        if (icon?.drawable == null) {
            iconView.visibility = View.INVISIBLE
        } else {
            iconView.setImageDrawable(icon.drawable)
            iconView.visibility = View.VISIBLE
        }
        if (info.description == null) {
            holder.subtitleView?.visibility = View.GONE
        } else {
            holder.subtitleView?.visibility = View.VISIBLE
            val subtitleView = holder.subtitleView
            subtitleView?.text = info.description
        }
        val rating = info.rating
        // A null rating or a rating of exactly 0.0 hides the rating bar.
        if (rating != null && rating != 0.0) {
            val ratingBar = holder.ratingBar
            ratingBar.rating = rating.toFloat()
            ratingBar.visibility = View.VISIBLE
        } else {
            holder.ratingBar.visibility = View.GONE
        }
        // A count of 0 hides the price view; any other count is shown as its plain number.
        if (info.count == 0) {
            holder.priceView?.visibility = View.GONE
        } else {
            val priceView = holder.priceView
            priceView?.text = info.count.toString()
            holder.priceView?.visibility = View.VISIBLE
        }
        holder.bind(info)
    }

    /**
     * Inflates a fresh ad view, fills it, and replaces whatever the container held with it at full
     * size.
     */
    private fun inflateAd(
        adsContainer: ViewGroup,
        info: ItemInfo
    ) {
        val inflater =
            adsContainer.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val holder = adController.createView(inflater)
        // The header reads Ad, prefixed by the subtitle when one exists. For example, subtitle
        // Sponsored gives Sponsored Ad.
        if (holder.titleView != null) {
            val subtitle = info.subtitle
            var title = "Ad"
            if (subtitle != null) {
                title = "$subtitle $title"
            }
            holder.titleView?.text = title
        }
        fillHolder(holder, info)
        adsContainer.removeAllViews()
        adsContainer.addView(
            holder.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Requires a bound view. When no ad item is stored for the id, only the visibility update
     * runs.
     */
    private fun renderAd(id: String) {
        logMessage("renderAd: $id")
        val v = checkNotNull(viewMap[id])
        val adsContainer = v.findViewById<ViewGroup>(R.id.ads_container)
        val info = adInfos[id]
        if (info != null) {
            inflateAd(adsContainer, info)
        }

        updateVisibility(id)
    }

    /**
     * Keeps exactly one of the two containers visible: the ads container when an item is stored,
     * otherwise the remove-ads container with its localized label. It does nothing for an unbound
     * id.
     */
    private fun updateVisibility(id: String) {
        val hasAd = adInfos[id] != null
        val v = viewMap[id]
        if (v == null) {
            return
        }
        logMessage("update: $id")
        val removeAdsContainer = v.findViewById<ViewGroup>(R.id.remove_ads_container)
        removeAdsContainer.visibility = if (hasAd) View.GONE else View.VISIBLE
        removeAdsContainer.setOnClickListener(noAdsClickListener)
        if (!hasAd) {
            setRemoveAdsLabel(id)
        }

        val adsContainer = v.findViewById<ViewGroup>(R.id.ads_container)
        adsContainer.visibility = if (hasAd) View.VISIBLE else View.GONE
    }

    private fun setRemoveAdsLabel(id: String) {
        val v = viewMap[id]
        if (v != null) {
            val container = v.findViewById<View?>(R.id.remove_ads_container)
            if (container != null) {
                val label = container.findViewById<TextView?>(R.id.remove_ads_label)
                if (label != null) {
                    val text: String = Strings.localize("Remove ads")
                    label.setText(text)
                }
            }
        }
    }

    /**
     * Rebinding an id that already has an ad item re-renders it into the new view instead of
     * loading another ad.
     */
    fun bindView(
        id: String,
        view: View
    ) {
        logMessage("bindView: $id, $view")
        viewMap[id] = view
        val exists = adInfos.containsKey(id)
        if (!exists) {
            start(id)
        } else {
            renderAd(id)
        }
    }

    /**
     * stopAll runs before the maps are cleared, because stop looks up each bound view in viewMap.
     */
    fun dispose() {
        logMessage("dispose")
        stopAll()
        viewMap.clear()
        adLoaders.clear()
        adInfos.clear()
    }

    fun start(requesterId: String) {
        logMessage("start: $requesterId")
        stopped = false
        updateVisibility(requesterId)
        loadAd(requesterId)
    }

    /**
     * When an ad item is stored, the view must be bound. Its views are removed, refresh is called
     * on the item, and the item is dropped, so the next updateVisibility shows the remove-ads
     * container.
     */
    fun stop(requesterId: String) {
        logMessage("stop: $requesterId")
        val info = adInfos[requesterId]
        if (info != null) {
            val holder = checkNotNull(viewMap[requesterId])
            val removeAdsContainer = holder.findViewById<ViewGroup>(R.id.ads_container)
            removeAdsContainer.removeAllViews()
            info.refresh()
            adInfos.remove(requesterId)
        }

        updateVisibility(requesterId)
        stopped = true
    }

    fun stopAll() {
        // Works on a snapshot of the bound ids and stops each one in turn.
        val ids = ArrayList(viewMap.keys)
        logMessage("stopAll: " + ids.size)
        for (id in ids) {
            stop(id)
        }
        stopped = true
    }

    /**
     * Each click on a remove-ads container starts the full-version offer activity from that view's
     * context.
     */
    private val noAdsClickListener = View.OnClickListener { v: View ->
        logMessage("onNoAdsClick")
        val context = v.context
        val intent = Intents.createFullVersionOfferIntent(
            context,
            0,
            false,
            false
        )
        v.context.startActivity(intent)
    }

    companion object
}
