// The rainbow's arc (rainbow.Rainbow): attrib0 holds the position, u across the band and the
// vertex's alpha (x, y, u, alpha), uColor the pass's colour. The band's colour (tex0) is mixed
// from uColor.rgb by the alpha, over Rainbow's multiply (uColor white) and add (uColor black)
// passes.
attribute vec4 attrib0;
uniform mat4 uMVMatrix;
varying vec2 v_uv;
varying float v_alpha;

void main() {
    v_uv = vec2(attrib0.z, 0.0);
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
varying vec2 v_uv;
varying float v_alpha;

void main() {
    vec4 tex = texture(tex0, v_uv);
    float k = uColor.a * v_alpha;
    gl_FragColor = vec4(mix(uColor.rgb, tex.rgb, k), tex.a * k);
}
