/*
 * Draws a holiday badge icon with a small day-counter label over it, shown only near a holiday
 * date in the location's time zone. The constructor builds the sprite and label, scales the sprite
 * to the label's text height, and subscribes to moment and day changes on the window's moment
 * model. Each change runs updateVisibility, which recomputes the day offset, updates both children
 * and invalidates the layout. doLayout positions the label over the sprite. doDispose unsubscribes
 * both listeners, so it must run before the badge is dropped.
 */
package app.pelsaLix

import app.ui3.ControlSkins
import app.texture.AssetHub
import app.time.DateTimeUtil
import app.time.IsoDateFormat
import app.window.AppWindow
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TextShadow
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.setY
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setScaleY
import rs.lib.mp.pixi.setScaleX
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.getHeight
import text2.TextFieldFactory
import text2.TextField
import yo.lib.mp.model.location.moment.MomentModelDelta

class HolidayBadge(private val window: AppWindow) : BaseBadge() {
    private var visible = false

    private val momentListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            // Both casts throw ClassCastException if the event or its delta is of another type;
            // only full-moment deltas trigger a recheck.
            val event = value as DeltaEvent
            val futureDelta = event.delta as MomentModelDelta
            if (futureDelta.all) {
                updateVisibility()
            }
        }
    }

    /**
     * Runs on every day change of the moment model, so the counter advances as the date rolls
     * over.
     */
    private val dayListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateVisibility()
        }
    }

    private val holyBadge: TextureSprite
    private val textLabel: TextField
    private val badgeSize: Float

    init {
        val atlas = AssetHub.getInstance().getAtlas()
        val textureSprite = TextureSprite(atlas.findRegion("holy"))
        this.addChild(textureSprite)
        this.holyBadge = textureSprite

        val hostOptions = window.glView.pixiStage
        val fontScheme = hostOptions.sceneTracker.renderConfig as ControlSkins
        val textField = text2.TextFieldFactory.createTextField(fontScheme.getSmallFont())
        // A placeholder character is set before measuring, so the label height used for badgeSize
        // is the height of one line of this font.
        textField.text = "?"
        textField.alignment = 0

        val shadow = TextShadow(8947848, 0.8f)
        shadow.offsetY = 2.0f
        shadow.offsetX = 2.0f
        textField.shadow = shadow

        this.addChild(textField)
        this.textLabel = textField
        this.badgeSize = this.textLabel.getHeight() * 0.89f

        // The multiplier makes 80% of the sprite's unscaled height equal badgeSize; e.g. a label
        // 20 high gives badgeSize 17.8, and a sprite 50 high gets scale 17.8 / 40 = 0.445.
        val multiplier = this.badgeSize / (this.holyBadge.getHeight() * 0.8f)
        this.holyBadge.setScaleX(multiplier)
        this.holyBadge.setScaleY(multiplier)

        // Listeners are registered only after both children exist, because each listener calls
        // updateVisibility, which touches them.
        val location = window.glModel.momentModel
        location.onChange.add(this.momentListener)
        location.day.onChange.add(this.dayListener)

        // Sets the initial state at once instead of waiting for the first change event.
        this.updateVisibility()
    }

    // The badge shows from one day before the holiday to a week after, the day counter from day 1 to day 7
    private fun updateVisibility() {
        val model = window.glModel.momentModel
        val moment = model.moment
        val timeZone = moment.timeZone
        val now = DateTimeUtil.nowAtOffset(timeZone)

        // The calendar starts from the current time, so the year is kept and only the fields set
        // below change, giving the holiday in the current year.
        val calendar = IsoDateFormat.currentCalendar()
        calendar.clear()
        calendar.setTimeMillis(DateTimeUtil.nowAtOffset(timeZone))
        calendar.set(2, 11)
        calendar.set(5, 24)
        // When the location info reports isCis, field 5 is set to 31 instead of 24.
        if (model.location.requireInfo().isCis) {
            calendar.set(2, 11)
            calendar.set(5, 31)
        }

        // Traced values: deltaDays -1 shows the icon without a label, 3 shows both with label "3",
        // and 8 hides both.
        val deltaDays = DateTimeUtil.daysBetween(calendar.timeMillis, now)
        val holyVisible = deltaDays >= -1L && deltaDays <= 7L
        this.visible = holyVisible
        this.holyBadge.setVisible(holyVisible)

        val labelVisible = 1L <= deltaDays && deltaDays < 8L
        this.textLabel.setVisible(labelVisible)
        if (labelVisible) {
            this.textLabel.text = "" + deltaDays
        }

        // Triggers doLayout again, since the label text and so its width may have changed.
        this.invalidate()
    }

    /**
     * Listeners are removed from the same momentModel they were added to, before the base class
     * disposes the children.
     */
    protected override fun doDispose() {
        val model = window.glModel.momentModel
        model.day.onChange.remove(this.dayListener)
        model.onChange.remove(this.momentListener)
        super.doDispose()
    }

    protected override fun doLayout() {
        this.holyBadge.setX(0.0f)
        this.holyBadge.setY(0.0f)

        // The label is centred on a point at 45% of the sprite width; e.g. sprite width 40 and
        // label width 10 put the label at x = 13.
        val stars = 0.45f * this.holyBadge.getWidth()
        this.textLabel.setX(stars - (this.textLabel.getWidth() / 2.0f))
        // The negative y raises the label above the sprite's top edge by 20% of the sprite height.
        this.textLabel.setY(-0.2f * this.holyBadge.getHeight())
        this.setSize(this.holyBadge.getWidth(), this.holyBadge.getHeight())
    }

    /**
     * Reflects the icon's visibility from the last updateVisibility, not the label's.
     */
    public override fun isActive(): Boolean {
        return this.visible
    }

    companion object
}
