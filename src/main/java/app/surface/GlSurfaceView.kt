package app.surface

import android.content.Context
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The main window's GL surface: a YoGLSurfaceView that needs no work of its own when its GL
 * surface is created (the renderer builds the stage).
 */
class GlSurfaceView(context: Context) : YoGLSurfaceView(context) {
    override fun doGlSurfaceCreated() {
    }
}
