// Normals of the ripple height field (tex1, height in r stored as value * 0.5 + 0.5) on a grid of
// resolution cells: rgb is the normal stored as n * 0.5 + 0.5, a the height.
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
uniform sampler2D tex1;
uniform vec2 resolution;
varying vec2 v_uv;

float heightAt(vec2 uv) {
    return texture(tex1, fract(uv)).r * 2.0 - 1.0;
}

void main() {
    vec2 texel = 1.0 / resolution;
    float dx = heightAt(v_uv + vec2(texel.x, 0.0)) - heightAt(v_uv - vec2(texel.x, 0.0));
    float dy = heightAt(v_uv + vec2(0.0, texel.y)) - heightAt(v_uv - vec2(0.0, texel.y));
    vec3 n = normalize(vec3(-dx, -dy, 0.5));
    gl_FragColor = vec4(n * 0.5 + 0.5, texture(tex1, v_uv).r);
}
