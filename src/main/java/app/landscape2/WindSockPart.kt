/*
 * Builds an animated wind sock from the Sock asset on attach, drives it from the context's wind
 * speed, and colors the sock, pole, pole light and grass for the time of day. A full update or
 * season change refreshes both wind speed and colors, while a light change alone only recolors.
 * Play state is forwarded to the WindSock, which is disposed on detach.
 */
package app.landscape2

import landscape.LandscapeContextDelta
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip
import yo.lib.gl.effects.windSock.WindSock
import yo.lib.mp.gl.landscape.core.LandscapePart

class WindSockPart : LandscapePart("windSock_mc") {
    companion object {

    }

    private lateinit var windSock: WindSock

    private fun update() {
        val windSpeed = context.windSpeed()
        windSock.windSpeed = windSpeed
        updateLight()
    }

    private fun updateLight() {
        val sock = container.getChildByNameOrNull("sock_mc")
        val pole = container.getChildByNameOrNull("pole_mc")
        val topLight = container.getChildByName("poleLight_mc")
        val grass = container.getChildByNameOrNull("grass_mc")
        val night = context.astro.isNight()
        topLight.isVisible = night
        // The stage's v array is filled in place with the color transform for distance 100, and it
        // is then shared by the grass and, by day, by the sock and pole.
        val v = getStage().v
        context.updateColorTransform(v, 100f)
        var poleColorTransform: FloatArray?
        if (night) {
            // At night the sock, pole and top light get a 0xeeffbb tint multiplied by the light
            // transform for distance 100, in place of the plain distance color.
            poleColorTransform = ColorMatrixUtil.create()
            ColorMatrixUtil.setColor(poleColorTransform!!, 0xeeffbb)
            val offset = ColorMatrixUtil.create()
            context.updateColorTransform(offset, 100f, "light")
            poleColorTransform = ColorMatrixUtil.multiply(poleColorTransform, offset)

            DisplayUtil.setColorTransformRecursive(topLight, poleColorTransform)
        } else {
            poleColorTransform = v
        }
        DisplayUtil.setColorTransformRecursive(sock, poleColorTransform)
        DisplayUtil.setColorTransformRecursive(pole, poleColorTransform)
        if (grass != null) {
            DisplayUtil.setColorTransformRecursive(grass, v)
        }
    }

    override fun doAttach() {
        val s = vectorScale
        val mc = buildDobForKeyOrNull("Sock") as MovieClip? ?: return
        // Offsets are multiplied by vectorScale, so at scale 2 the sock sits at y -224 with pivot
        // y 12.
        mc.pivotX = 1 * 0 * s
        mc.pivotY = 6f * s
        mc.x = 0 * s
        mc.y = -112 * s
        windSock = WindSock(container, mc)
        windSock.setPlay(isPlay)
        update()
    }


    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.fullUpdate || delta.seasonChanged) {
            update()
            return
        }
        if (delta.lightChanged) {
            updateLight()
        }
    }

    override fun doDetach() {
        windSock.dispose()
    }

    override fun doPlay(play: Boolean) {
        windSock.setPlay(play)
    }
}
