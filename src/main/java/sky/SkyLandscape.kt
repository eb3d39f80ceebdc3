/*
 * Builds a landscape that shows only the sky. load creates a LandscapeInfo with a manifest named
 * "Sky", passes it with the context to setupContext, and then applies it. doInit gives the
 * landscape a SkyLandscapeLayout as its view.
 */
package sky

import landscape.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class SkyLandscape : Landscape() {
    fun load(context: LandscapeContext) {
        val landscapeInfo = LandscapeInfo("com.yowindow.sky")
        val manifest = LandscapeManifest()
        manifest.name = "Sky"
        landscapeInfo.manifest = manifest
        this.name = "SkyLandscape"
        // The context is set up before applyInfo so that applying the info already has the
        // context.
        this.setupContext(context, landscapeInfo)
        this.applyInfo(landscapeInfo)
    }

    protected override fun doInit() {
        val layout = SkyLandscapeLayout(this)
        this.setView(layout)
    }

    override fun toString(): String {
        return "SkyLandscape"
    }

    public companion object
}
