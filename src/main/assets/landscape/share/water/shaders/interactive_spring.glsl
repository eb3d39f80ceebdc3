// Copies the ripple state (tex0) unchanged.
attribute vec2 attrib0;
attribute vec2 attrib1;
varying vec2 v_uv;

void main() {
    v_uv = attrib1;
    gl_Position = vec4(attrib0, 0.0, 1.0);
}
[FS]
precision highp float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 v_uv;

void main() {
    gl_FragColor = texture(tex0, v_uv);
}
