// The particles (ParticleSystem), one instanced quad a particle: attrib0 the quad's corner (-0.5
// to 0.5), attrib1 its texture coordinates. The instance's texel of the size.x square state (tex0,
// as update.glsl writes it) places the particle: it leaves the origin in its direction at its
// speed times size.y (the strength) over its life and falls back as far, its quad size.y *
// size.z / 10 pixels wide, fading as it ages. tex1 is the particle's picture (its red channel its
// cover), coloured by ct_mul and ct_add. Premultiplied by its alpha.
attribute vec2 attrib0;
attribute vec2 attrib1;
uniform mat4 transform;
uniform vec4 size;
uniform sampler2D tex0;
varying vec2 v_uv;
varying float v_alpha;

void main() {
    float id = float(gl_InstanceID);
    vec2 cell = vec2(mod(id, size.x), floor(id / size.x));
    vec4 state = texture(tex0, (cell + 0.5) / size.x);
    float t = state.r;
    float alive = step(0.001, state.a);
    vec2 dir = vec2(sin(state.g), -cos(state.g));
    vec2 pos = dir * state.b * size.y * t + vec2(0.0, size.y * t * t);
    pos += attrib0 * size.y * size.z * 0.1 * alive;
    v_uv = attrib1;
    v_alpha = state.a * (1.0 - t);
    gl_Position = transform * vec4(pos, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex1;
uniform vec4 ct_mul;
uniform vec4 ct_add;
varying vec2 v_uv;
varying float v_alpha;

void main() {
    vec4 tex = texture(tex1, v_uv);
    vec4 col = vec4(tex.rgb, tex.r) * ct_mul + ct_add;
    float a = clamp(col.a * v_alpha, 0.0, 1.0);
    gl_FragColor = vec4(col.rgb * a, a);
}
