package app.obrorio

import android.content.Context
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The GL view of the photo editor's preview: the edited landscape is drawn on its renderer's stage.
 * The preview fragment builds the landscape once the surface exists (onSurfaceCreated).
 */
class ObroRioView(context: Context?) : YoGLSurfaceView(checkNotNull(context)) {
    override fun doGlSurfaceCreated() {
    }
}
