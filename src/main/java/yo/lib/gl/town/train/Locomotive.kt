/*
 * Adds sound to a van: a looping engine clip and a horn. The engine clip is created on first use.
 * Its pan follows the train's screen x, and its volume grows with speed and fades out beyond
 * either edge of the land. The horn plays on tap. Each time the locomotive is added to the stage
 * there is a 20% chance that it also plays once, when the train passes the middle of the land.
 * Setting isPlay pauses or resumes the loop, and doDispose releases it.
 */
package yo.lib.gl.town.train

import math.mapRange
import rs.lib.mp.pixi.DisplayObject
import sound.PlayableClipFactory
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.max
import kotlin.math.min

abstract class Locomotive(train: Train, landscapeView: LandscapeView, dob: DisplayObject): Van(train, landscapeView, dob) {
    protected abstract val hornSoundPath: String
    protected abstract val hornVolume: Float
    private var soundHornX = Float.NaN

    protected abstract val engineSoundPath: String

    protected abstract val maxEngineVolume: Float
    /**
     * Created on first access, with its volume starting at the maximum.
     */
    private val engineSoundLoop by lazy {
        PlayableClipFactory.create(landscapeView.context.soundContext, engineSoundPath).apply { volume = maxEngineVolume }
    }

    private fun computeSpeedVolumeFactor(): Float {
        // Example: with vectorScale 1, a vx of 0.1 maps to a factor of 0.5.
        val fullSpeedVx = .2f * landscapeView.vectorScale
        return train.vx.mapRange(0f, fullSpeedVx, 0f, 1f)
    }

    private fun updateEngineSound(): Float {
        // Maps screen x from 0..landWidth to -1..1, then clamps it. Example: a screen x at a
        // quarter of landWidth gives -0.5.
        var pan = (train.getScreenX() / landscapeView.landWidth * 2 - 1)
        pan = min(1f, max(-1f, pan))
        engineSoundLoop.pan = pan

        val volumeFactor = computeSpeedVolumeFactor()
        var volume = maxEngineVolume * volumeFactor
        val x = train.x
        // Fade in before the left edge and fade out past the right edge
        volume = x.mapRange(0 - train.soundFadeDistance, 0f, 0f, volume)
        val landWidth = landscapeView.landWidth
        volume = x.mapRange(landWidth.toFloat(), landWidth + train.soundFadeDistance, volume, 0f)
        engineSoundLoop.volume = volume
        return x
    }

    override fun doDispose() {
        super.doDispose()
        engineSoundLoop.dispose()
    }

    override fun doStageAddedBeforeLight() {
        super.doStageAddedBeforeLight()
        // Marks the middle of the land as the horn point for this stage visit.
        if (Math.random() < .2) {
            soundHornX = landscapeView.landWidth / 2f
        }
    }

    override var isPlay: Boolean
        get() = super.isPlay
        set(value) {
            super.isPlay = value
            if (value) {
                // Pan and volume are updated before unpausing, so playback starts at the current
                // values.
                updateEngineSound()
            }
            engineSoundLoop.isPaused = !value
            if (value) engineSoundLoop.play()
        }

    override fun tick(millis: Long) {
        updateEngineSound()
        val x = train.x
        // The product is positive once the train has passed the point in its direction of travel.
        // Resetting to NaN makes the horn play at most once per armed point.
        if (!soundHornX.isNaN() && (x - soundHornX) * train.directionSign > 0f) {
            soundHornX = Float.NaN
            startHornSound()
        }
        super.tick(millis)
    }

    private fun startHornSound() {
        train.startSound(hornSoundPath, hornVolume)
    }

    override fun doTapDown() {
        startHornSound()
    }
}
