/*
 * Supplies GLSurfaceView with EGL contexts. It first requests OpenGL ES 3 and retries with ES 2
 * when EGL reports an error after that attempt.
 */
package yo.lib.gl.stage

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

class ContextFactory : GLSurfaceView.EGLContextFactory {

    override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
        val EGL_CONTEXT_CLIENT_VERSION = 0x3098

        // Try an OpenGL ES 3 context first, fall back to OpenGL ES 2
        val attrs3 = intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE)
        val attrs2 = intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE)
        val ctx = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrs3)
        // The error is read right after the ES 3 attempt. On failure, the ES 2 context is returned
        // in its place and is not checked further.
        val err = egl.eglGetError()
        if (EGL10.EGL_SUCCESS != err) {
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrs2)
        }

        return ctx
    }

    override fun destroyContext(egl: EGL10, display: EGLDisplay?, context: EGLContext?) {
        egl.eglDestroyContext(display, context)
    }
}
