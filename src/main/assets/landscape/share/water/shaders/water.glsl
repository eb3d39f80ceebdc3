// The water surface. The quad covers the water's mask rectangle; v_uv is its place in the mask
// (tex1). tex0 is the landscape's reflection, tex2 the ripple normal map, tex3 the geometric waves,
// tex4 the foam, tex5 and tex6 the rain and touch ripple normals (INTERACTIVE). Normals (stored as
// n * 0.5 + 0.5) bend the reflection; far water (near the horizon, fog_params2.z pixels from the
// bottom) takes more reflection and fog. The result is premultiplied by its alpha.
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
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform sampler2D tex4;
uniform sampler2D tex5;
uniform sampler2D tex6;
uniform vec4 resolution;
uniform vec4 params2;
uniform vec4 params3;
uniform vec4 params4;
uniform vec4 params5;
uniform vec4 params6;
uniform vec4 color;
uniform mat2 rotation;
uniform vec4 offset;
uniform vec4 fog_params;
uniform vec4 fog_params2;
uniform vec4 sun_params;
uniform vec4 sun_color;
uniform vec2 time;
varying vec2 v_uv;

void main() {
    vec2 screen = gl_FragCoord.xy / resolution.xy;
    float horizon = max(fog_params2.z, 1.0);
    // 0 at the horizon, 1 at the bottom of the screen
    float depth = clamp((horizon - gl_FragCoord.y) / horizon, 0.0, 1.0);
    vec2 wuv = rotation * vec2(screen.x * resolution.z, 1.0 / max(depth, 0.02)) * params4.zw * 0.1;

    vec2 n = (texture(tex2, fract(wuv + offset.xy + time)).xy - 0.5) * params2.z;
    n += (texture(tex3, fract(wuv * 0.25 + offset.zw)).xy - 0.5) * params3.z;
#ifdef INTERACTIVE
    n += texture(tex5, fract(v_uv / max(params6.x, 0.0001))).xy - 0.5;
    n += texture(tex6, v_uv).xy - 0.5;
#endif
    vec3 reflection = texture(tex0, clamp(screen + n * 0.03 * depth, 0.0, 1.0)).rgb;
    float fresnel = clamp(params2.y + (1.0 - params2.y) * pow(1.0 - depth, 5.0), 0.0, 1.0);
    vec3 col = mix(color.rgb, reflection, clamp(params4.y * (0.5 + 0.5 * fresnel), 0.0, 1.0));

    vec2 d = gl_FragCoord.xy - sun_params.xy;
    float glint = sun_params.w * exp(-(d.x * d.x) / max(sun_params.z * sun_params.z, 1.0))
        * step(gl_FragCoord.y, sun_params.y) * clamp(length(n) * 4.0, 0.0, 1.0);
    col += sun_color.rgb * glint;
#if defined(FOAM_GLOBAL) || defined(FOAM_LOCAL)
    float foam = texture(tex4, fract(wuv * 2.0 + offset.xy)).r * params5.w;
    col = mix(col, vec3(1.0), clamp(foam, 0.0, 1.0));
#endif
    col = mix(col, fog_params.rgb, clamp(fog_params.w * (1.0 - depth), 0.0, 1.0));

#ifdef NO_MASK
    float alpha = params2.w;
#else
    float alpha = params2.w * texture(tex1, v_uv).a;
#endif
    gl_FragColor = vec4(col * alpha, alpha);
}
