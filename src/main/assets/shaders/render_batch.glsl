// The stage's batched quads (BatchRenderer): attrib0 the position in stage pixels, attrib1 the
// texture coordinates, attrib2 a colour added and attrib3 a colour multiplied (its alpha already
// scaled by the object's world alpha). uMVMatrix maps stage pixels to clip space.
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
attribute vec4 attrib3;
uniform mat4 uMVMatrix;
varying vec2 v_uv;
varying vec4 v_add;
varying vec4 v_mul;

void main() {
    v_uv = attrib1;
    v_add = attrib2;
    v_mul = attrib3;
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 v_uv;
varying vec4 v_add;
varying vec4 v_mul;

void main() {
    vec4 col = texture(tex0, v_uv) * v_mul + v_add;
#ifdef WITH_DISCARD
    if (col.a < 0.01) discard;
#endif
#ifdef PMA
    col.rgb *= col.a;
#endif
    gl_FragColor = col;
}
