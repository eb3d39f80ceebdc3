// The lit windows of a building (BuildingWindowSheet): attrib0 the position in stage pixels,
// attrib1 the window's colour, attrib2 its room's rank. The rooms whose rank, moved on by
// uRoomIndexOffset, is at most uMaxLitRoomIndex are lit, tinted by the air (uCtMultiply, uCtAdd).
attribute vec2 attrib0;
attribute vec4 attrib1;
attribute float attrib2;
uniform mat4 uMVMatrix;
uniform int uRoomCount;
uniform int uMaxLitRoomIndex;
uniform int uRoomIndexOffset;
uniform vec4 uCtMultiply;
uniform vec4 uCtAdd;
varying vec4 v_color;

void main() {
    float rank = mod(attrib2 + float(uRoomIndexOffset), max(float(uRoomCount), 1.0));
    v_color = rank <= float(uMaxLitRoomIndex) ? attrib1 * uCtMultiply + uCtAdd : vec4(0.0);
    gl_Position = uMVMatrix * vec4(attrib0, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
varying vec4 v_color;

void main() {
    gl_FragColor = v_color;
}
