// Frozen water: the ice texture (tex3) shaded by the noise (tex4), with a little of the landscape's
// reflection (tex0), fogged toward the horizon like water.glsl. Premultiplied by its alpha.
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
uniform sampler2D tex3;
uniform sampler2D tex4;
uniform vec4 resolution;
uniform vec4 params2;
uniform vec4 params4;
uniform vec4 color;
uniform vec4 fog_params;
uniform vec4 fog_params2;
varying vec2 v_uv;

void main() {
    vec2 screen = gl_FragCoord.xy / resolution.xy;
    float horizon = max(fog_params2.z, 1.0);
    float depth = clamp((horizon - gl_FragCoord.y) / horizon, 0.0, 1.0);
    vec2 iuv = vec2(screen.x * resolution.z, 1.0 / max(depth, 0.02)) * params4.zw * 0.1;
    vec3 ice = texture(tex3, fract(iuv)).rgb * color.rgb;
    float noise = texture(tex4, fract(iuv * 0.5)).r;
    vec3 col = mix(ice, texture(tex0, screen).rgb, clamp(params2.y * noise, 0.0, 1.0));
    col = mix(col, fog_params.rgb, clamp(fog_params.w * (1.0 - depth), 0.0, 1.0));
#ifdef NO_MASK
    float alpha = params2.w;
#else
    float alpha = params2.w * texture(tex1, v_uv).a;
#endif
    gl_FragColor = vec4(col * alpha, alpha);
}
