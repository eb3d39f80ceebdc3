/*
 * Builds the labelled seek bar in an activity, gives it four values, lays it out 400 pixels wide,
 * then checks its badge section after a progress change.
 */
package yo.radar.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import model.LabeledValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class SeekBarWithLabelTest {
    /** Moving the radar's time bar shows the frame's time in a label over the thumb. */
    @Test
    fun progressShowsItsLabelOverTheThumb() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = SeekBarWithLabel(activity, null)
        activity.setContentView(bar)
        // The values are an hour apart (0 to 10800000 ms) and sit at 0, 1/3, 2/3 and 1. Only the
        // first has its flag set.
        bar.setValues(listOf("10:00", "11:00", "12:00", "13:00").mapIndexed { i, label -> LabeledValue(label, i == 0, i * 3600000L, i / 3f) })
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        bar.layout(0, 0, 400, bar.measuredHeight)

        // Progress 2 picks the third value, so "12:00" is the label expected in the single badge.
        bar.setProgress(2)

        val badges = bar.findViewById<ViewGroup>(R.id.badge_section)
        assertEquals(View.VISIBLE, badges.visibility)
        assertEquals(1, badges.childCount)
        assertEquals("12:00", (badges.getChildAt(0) as TextView).text.toString())
    }
}
