package app.render

// The names under which the water code reads and combines these vectors; each forwards to the
// vector's own member.

fun Vector2.getX(): Float = x
fun Vector2.getY(): Float = y
fun Vector2.setX(value: Float) { x = value }
fun Vector2.setY(value: Float) { y = value }
fun Vector2.add(v: Vector2): Vector2 = plus(v)
fun Vector2.subtract(v: Vector2): Vector2 = minus(v)
fun Vector2.scale(scalar: Float): Vector2 = times(scalar)
fun Vector2.multiplyScalar(scalar: Float): Vector2 = timesScalar(scalar)
fun Vector2.addScalar(scalar: Float): Vector2 = plusScalar(scalar)
fun Vector2.subtractScalar(scalar: Float): Vector2 = minusScalar(scalar)
fun Vector2.divide(scalar: Float): Vector2 = div(scalar)

val Vector3.xy: Vector2 get() = Vector2(x, y)
fun Vector3.add(v: Vector3): Vector3 = plus(v)
fun Vector3.multiply(v: Vector3): Vector3 = times(v)
fun Vector3.multiplyScalar(scalar: Float): Vector3 = times(scalar)

fun Matrix2.getX(): Float = x
fun Matrix2.getY(): Float = y
fun Matrix2.getZ(): Float = z
fun Matrix2.getW(): Float = w
fun Matrix2.setX(value: Float) { x = value }
fun Matrix2.setY(value: Float) { y = value }
fun Matrix2.setZ(value: Float) { z = value }
fun Matrix2.setW(value: Float) { w = value }
fun Matrix2.getXYZ(): Vector3 = xYZ
fun Matrix2.getXZ(): Vector2 = xZ
var Matrix2.xy: Vector2
    get() = xY
    set(value) = setXY(value)
var Matrix2.zw: Vector2
    get() = zW
    set(value) = setZW(value)
val Matrix2.values: FloatArray get() = getValues()
fun Matrix2.add(v: Matrix2): Matrix2 = plus(v)
fun Matrix2.multiplyScalar(scalar: Float): Matrix2 = timesScalar(scalar)
fun Matrix2.subtractScalar(scalar: Float): Matrix2 = minusScalar(scalar)

/** x with y and z with w exchanged, as a width and height with their aspect and its inverse. */
fun Matrix2.swap(): Matrix2 = Matrix2(y, x, w, z)
