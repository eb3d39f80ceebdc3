// One step of the ripple simulation on a grid of params0.xy cells. tex0 holds the last step:
// height in r, speed in g, both stored as value * 0.5 + 0.5. Each cell is pulled toward the mean of
// its four neighbours (dt.x), its speed damped (dt.z); TOUCH pushes the cells along the stroke from
// touch.zw to touch.xy down, RAIN drops random cells when params0.w (the rain's density) is above 0.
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
uniform vec4 params0;
uniform vec4 dt;
uniform vec4 touch0;
uniform vec4 touch1;
uniform int is_init;
varying vec2 v_uv;

float heightAt(vec2 uv) {
    return texture(tex0, fract(uv)).r * 2.0 - 1.0;
}

float stroke(vec2 p, vec4 touch) {
    vec2 a = touch.zw;
    vec2 b = touch.xy;
    vec2 ab = b - a;
    float t = clamp(dot(p - a, ab) / max(dot(ab, ab), 0.0001), 0.0, 1.0);
    return 1.0 - smoothstep(1.0, 2.5, length(p - (a + ab * t)));
}

void main() {
    if (is_init == 1) {
        gl_FragColor = vec4(0.5, 0.5, 0.0, 1.0);
        return;
    }
    vec2 texel = 1.0 / params0.xy;
    vec4 state = texture(tex0, v_uv) * 2.0 - 1.0;
    float h = state.r;
    float v = state.g;
    float around = (heightAt(v_uv + vec2(texel.x, 0.0)) + heightAt(v_uv - vec2(texel.x, 0.0))
        + heightAt(v_uv + vec2(0.0, texel.y)) + heightAt(v_uv - vec2(0.0, texel.y))) * 0.25;
    v = (v + (around - h) * dt.x * 2.0) * dt.z;
    h = (h + v * dt.y) * dt.z;
    vec2 cell = v_uv * params0.xy;
#ifdef TOUCH
    h -= max(stroke(cell, touch0), stroke(cell, touch1)) * 0.5;
#endif
#ifdef RAIN
    if (params0.w > 0.0) {
        vec2 drop = floor(cell) + floor(params0.z * 20.0);
        float r = fract(sin(dot(drop, vec2(12.9898, 78.233))) * 43758.5453);
        if (r < params0.w * 0.002) h = -1.0;
    }
#endif
    gl_FragColor = vec4(clamp(vec2(h, v) * 0.5 + 0.5, 0.0, 1.0), 0.0, 1.0);
}
