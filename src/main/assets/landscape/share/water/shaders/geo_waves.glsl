// Geometric waves: blends two of the 64 wave frames (tex0, tex1) by geo_frame_time, scrolled by
// the low-frequency flow (offset.zw); params3.z is the low-frequency wave height, 0 gives the flat
// normal (0.5, 0.5, 1).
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
uniform sampler2D tex1;
uniform float geo_frame_time;
uniform vec4 params3;
uniform vec4 offset;
varying vec2 v_uv;

void main() {
    vec2 uv = fract(v_uv + offset.zw);
    vec4 wave = mix(texture(tex0, uv), texture(tex1, uv), geo_frame_time);
    vec2 slope = mix(vec2(0.5), wave.xy, clamp(params3.z, 0.0, 1.0));
    gl_FragColor = vec4(slope, 1.0, 1.0);
}
