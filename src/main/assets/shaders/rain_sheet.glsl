// The rain's streaks (GlRainSheet): attrib0 the corner in sheet pixels (x across the sheet, y down
// the streak), attrib1 the texture coordinates, attrib2 the streak's phase, speed and travel (the
// streak's length plus the sheet's extent). Each streak falls down the sheet, which is centred on
// its origin, the fraction uConstant * speed (plus the phase) of its travel, and starts again at the
// top. uColor's alpha fades it.
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec3 attrib2;
uniform mat4 uMVMatrix;
uniform float uConstant;
varying vec2 v_uv;

void main() {
    v_uv = attrib1;
    float y = attrib0.y + (fract(attrib2.x + uConstant * attrib2.y) - 0.5) * attrib2.z;
    gl_Position = uMVMatrix * vec4(attrib0.x, y, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uColor;
varying vec2 v_uv;

void main() {
    gl_FragColor = texture(tex0, v_uv) * vec4(uColor.rgb, 1.0) * uColor.a;
}
