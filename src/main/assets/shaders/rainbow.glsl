// The rainbow's arc. GlRainbowSprite gives attrib0 the position (x, y) and attrib1 the texture
// coordinates (u across the band, v along it) and the alpha in uAlpha; Rainbow gives attrib0 the
// position, u and the vertex's alpha (x, y, u, alpha) and the pass's colour in uColor. The band's
// colour (tex0) is mixed from uColor.rgb by the alpha: over the blend that each caller sets, a
// plain premultiplied draw (uColor unset, 0), or Rainbow's multiply (uColor white) and add
// (uColor black) passes.
attribute vec4 attrib0;
attribute vec2 attrib1;
uniform mat4 uMVMatrix;
varying vec2 v_uv;
varying float v_alpha;

void main() {
    v_uv = vec2(attrib0.z + attrib1.x, attrib1.y);
    v_alpha = attrib0.w;
    gl_Position = uMVMatrix * vec4(attrib0.xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform vec4 uColor;
uniform float uAlpha;
varying vec2 v_uv;
varying float v_alpha;

void main() {
    vec4 tex = texture(tex0, v_uv);
    float k = (uColor.a + uAlpha) * v_alpha;
    gl_FragColor = vec4(mix(uColor.rgb, tex.rgb, k), tex.a * k);
}
