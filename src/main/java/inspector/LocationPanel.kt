/*
 * Shows the title of the selected location and keeps it current by listening to the location
 * manager. start() registers the change listener and stop() removes it, so the two must be paired.
 * Each change posts work to the inspector's thread controller, which invalidates the inspector and
 * re-runs update(), which resolves the selected id and writes its title.
 */
package inspector

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import text2.TextFieldFactory
import yo.lib.mp.model.location.LocationInfoCollection
import rs.lib.mp.pixi.setMultColor

class LocationPanel : InspectorPart() {
    private val label = lazy {
        val result = TextFieldFactory.createTextField(getInspector().fontStyle)
        result.alignment = 0
        result
    }
    /**
     * Does no work on the thread that fires onChange; everything, including update(), runs later
     * through threadController.post.
     */
    private val locationListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            getInspector().threadController.post {
                getInspector().invalidate()
                update()
            }
        }
    }

    override fun start() {
        getInspector().momentModel.location.locationManager
            .onChange.add(locationListener)
    }

    override fun stop() {
        getInspector().momentModel.location.locationManager
            .onChange.remove(locationListener)
    }

    override fun getView(): DisplayObject? {
        return label.value
    }

    private fun updateColors() {
        label.value.setMultColor(getInspector().getTextColor())
        label.value.alpha = getInspector().getTextAlpha()
    }

    override fun update() {
        val locationManager = getInspector().momentModel.location.locationManager
        val locationId = locationManager.resolveId(locationManager.getSelectedId())
        // A missing info entry throws instead of showing a blank label, while a null title from
        // formatTitle becomes an empty string.
        val info = LocationInfoCollection.getOrNull(locationId) ?: throw RuntimeException("info missing for locationId=$locationId")
        val title = info.formatTitle()
        label.value.text = title ?: ""
        updateColors()
    }

    override fun refresh() {
        updateColors()
    }
}
