package app.football

import org.junit.Assert.assertEquals
import org.junit.Test

class ScalePresetTest {
    @Test
    fun everyTenHitsTheBallScaleFollowsTheLevelAndNothingCarriesOver() {
        // FootballGame raises the level every tenth kick and scales the ball by ratio.
        val preset = ScalePreset()
        assertEquals(1, preset.level)
        assertEquals(1f, preset.ratio)
        preset.applyPreset(5)
        assertEquals(2f, preset.ratio)
        assertEquals(1.2f, preset.height)
        preset.applyPreset(6)
        assertEquals(0.5f, preset.ratio)
        assertEquals(1f, preset.width)
        // Level 7 starts from the base values again: the ball is back to its size.
        preset.applyPreset(7)
        assertEquals(1f, preset.ratio)
        assertEquals(2f, preset.width)
        assertEquals(0.75f, preset.height)
    }
}
