// A cover that fades (GradientCover): attrib0 the corner in pixels. uData holds the cover's stage
// x, its top counted from the stage's bottom, and its height. DIRECTION 3: the colour (uColor) is
// full at the bottom and fades to nothing at the top; DIRECTION 4: full at the top, fading down.
// Premultiplied by its alpha.
attribute vec2 attrib0;
uniform mat4 uMVMatrix;

void main() {
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform vec4 uColor;
uniform vec4 uData;

void main() {
    // 0 at the top, 1 at the bottom
    float t = clamp((uData.y - gl_FragCoord.y) / max(uData.z, 1.0), 0.0, 1.0);
#if DIRECTION == 3
    float a = uColor.a * t;
#else
    float a = uColor.a * (1.0 - t);
#endif
    gl_FragColor = vec4(uColor.rgb * a, a);
}
