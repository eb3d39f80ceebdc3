// The water's waves (WaveSheet): attrib0 the position in stage pixels, attrib1 the texture
// coordinates of the first frame, attrib2 the wave's phase in ms. Each wave shows the frame that
// its time within uPeriodMs reaches, uFrameWidth apart in the texture, tinted by uColor.
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
uniform mat4 uMVMatrix;
uniform float uTime;
uniform float uFrameWidth;
uniform float uFrameCount;
uniform float uPeriodMs;
uniform float uWaveShiftXDiameter;
varying vec2 v_uv;

void main() {
    float frame = floor(fract((uTime + attrib2) / max(uPeriodMs, 1.0)) * uFrameCount);
    v_uv = vec2(attrib1.x + frame * uFrameWidth, attrib1.y);
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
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
    gl_FragColor = texture(tex0, v_uv) * uColor;
}
