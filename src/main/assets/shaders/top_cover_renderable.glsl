// The cover under the status bar (TopCoverRenderable): attrib0 the corner in pixels. uData holds
// the cover's stage x, its top counted from the stage's bottom, and its height; the cover's colour
// (uColor) is full at its top and fades to nothing at its bottom. Premultiplied by its alpha.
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
    float a = uColor.a * clamp(1.0 - (uData.y - gl_FragCoord.y) / max(uData.z, 1.0), 0.0, 1.0);
    gl_FragColor = vec4(uColor.rgb * a, a);
}
