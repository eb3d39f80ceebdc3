package render

import android.opengl.EGL14
import android.opengl.EGLContext

/**
 * The GL context a surface was created with; the surface is lost once another context is current.
 */
class SurfaceState(private val context: EGLContext?) {
    fun isLost(): Boolean = EGL14.eglGetCurrentContext() != context
}
