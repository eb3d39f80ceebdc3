package app.gl;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's OpenGL ES driver in tests, where no GL context exists: besides what
 * Robolectric's own GLES20 shadow answers (object ids, compile and link status), it names an
 * OpenGL ES 2.0 context with no extensions. Nothing is drawn.
 */
@Implements(GLES20.class)
public class ShadowHeadlessGles extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }
}
