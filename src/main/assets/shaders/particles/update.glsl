// One step of the particles (ParticleSystem), a texel a particle of the size.x square state: r its
// life (0 to 1), g its direction (radians from straight up), b its speed (0.5 to 1), a its
// brightness (0 when dead). tex0 holds the last state. A life grows by time_ex.y * size.w (the
// decay) each step; one that reaches 1 starts again from the origin in a new direction within
// params1.z of params1.y while params1.x (emitting) is 1, else it dies. INIT seeds every particle
// dead at a random life, so that they start one after another.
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
uniform vec4 size;
uniform vec4 params1;
#ifndef INIT
uniform vec4 time_ex;
#endif
varying vec2 v_uv;

float random(vec2 seed) {
    return fract(sin(dot(seed, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
#ifdef INIT
    gl_FragColor = vec4(random(v_uv), 0.0, 1.0, 0.0);
#else
    vec4 state = texture(tex0, v_uv);
    float life = state.r + time_ex.y * size.w;
    if (life >= 1.0) {
        vec2 seed = v_uv + fract(time_ex.x);
        float angle = params1.y + (random(seed) * 2.0 - 1.0) * params1.z;
        state = vec4(fract(life), angle, 0.5 + 0.5 * random(seed.yx), params1.x * params1.w);
    } else {
        state.r = life;
    }
    gl_FragColor = state;
#endif
}
