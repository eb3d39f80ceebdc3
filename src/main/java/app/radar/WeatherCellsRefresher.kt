package app.radar

import yo.radar.view.TimeLineSeekBar

// Hands the seek bar's weather cells bar to the fragment's controller and refreshes it
internal class WeatherCellsRefresher(val myBar: TimeLineSeekBar, val myFragment: RadarFragment) : () -> Unit {
    /**
     * The controller lays out the bar before the sample is filled in.
     */
    override fun invoke() {
        val bar = myBar.weatherCellsBar
        val controller = myFragment.myWeatherCellsController
        controller.applyLayout(bar)
        bar.populateSample()
    }
}
