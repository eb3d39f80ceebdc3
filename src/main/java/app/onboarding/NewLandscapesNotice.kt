package app.onboarding

import app.preload.MainWindowBase
import i18n.Strings
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Tells about new landscapes: those of the home location that were not notified yet or, when
 * pendingLaunch is set (a new-landscapes check found some), the new ones of the showcase. OK
 * selects the first one; once seen they count as notified.
 */
class NewLandscapesNotice(host: StartGuideController) : NewFeatureDialog(host) {
    var pendingLaunch = false

    private var viewModel: NewLandscapeViewModel? = null
    private var landscapeId: String? = null
    private var locationId: String? = null

    init {
        title = Strings.get("New landscapes")
        okText = Strings.get("Open")
        imageRes = yo.app.R.drawable.open_any_landscape
    }

    override fun onLaunch() {
        if (pendingLaunch) {
            val vm = NewLandscapeViewModel()
            viewModel = vm
            vm.categories.addListener(EventListener { categories ->
                if (categories == null || !active || landscapeId != null) return@EventListener
                landscapeId = vm.getFirstLandscapeId()
                summary = categories.joinToString(", ") { it.title }
                super.onLaunch()
            })
            vm.loadShowcase()
            return
        }
        val id = YoModel.locationManager.resolveHomeId()
        locationId = id
        val ids = LocationLandscapeUtil.findLandscapesToNotifyAbout(id)
        landscapeId = ids.firstOrNull()
        summary = ids.mapNotNull { LandscapeInfoCollection.get(it)?.manifest?.name }.joinToString(", ") { Strings.get(it) }
        super.onLaunch()
    }

    override fun onDismiss() {
        val id = landscapeId ?: return
        (window as MainWindowBase).selectLandscape(id, false)
    }

    override fun onCancelled() {
        viewModel?.onGuideFinish(true)
        if (active) finish()
    }

    override fun onHidden() {
        if (isRecentlyShown()) {
            viewModel?.onGuideFinish(false)
            locationId?.let { LocationLandscapeUtil.markAllLandscapesNotified(it) }
        }
        if (active) stop()
    }
}
