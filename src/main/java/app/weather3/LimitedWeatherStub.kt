package app.weather3

import app.tooltip.Control
import rs.lib.mp.pixi.DisplayObject

/** What stands for a day's weather beyond the days that the licence shows: only its skins. */
class LimitedWeatherStub : Control() {
    fun setBaseSkin(value: DisplayObject?) = setUpSkin(value)

    fun setFocusShape(value: DisplayObject?) = setFocusSkin(value)
}
