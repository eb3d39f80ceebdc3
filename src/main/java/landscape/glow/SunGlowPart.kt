/*
 * Adds a SunGlowView to the landscape container on attach and disposes of it on detach.
 */
package landscape.glow

import yo.lib.mp.gl.landscape.core.LandscapePart

class SunGlowPart : LandscapePart() {

    private lateinit var box: SunGlowView

    override fun doAttach() {
        val glow = SunGlowView(view)
        container.addChild(glow)
        box = glow
    }

    override fun doDetach() {
        box.dispose()
    }
}
