package app.gl;

import android.opengl.GLES20;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's OpenGL ES driver in tests, where no GL context exists: besides what
 * Robolectric's own GLES20 shadow answers (object ids, compile and link status), it names an
 * OpenGL ES 2.0 context with no extensions, and keeps the shaders' sources and, while a test asks
 * for them, the matrices given to uniforms (16 floats a mat4, 9 a mat3). Nothing is drawn.
 */
@Implements(GLES20.class)
public class ShadowHeadlessGles extends ShadowGLES20 {
    public static final List<String> sources = new CopyOnWriteArrayList<>();
    public static volatile List<float[]> matrices;

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }

    @Implementation
    protected static void glShaderSource(int shader, String string) {
        sources.add(string);
    }

    @Implementation
    protected static void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
        record(value, offset, 9 * count);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        record(value, offset, 16 * count);
    }

    private static void record(float[] value, int offset, int length) {
        List<float[]> list = matrices;
        if (list != null) list.add(Arrays.copyOfRange(value, offset, offset + length));
    }
}
