/*
 * Mutable azimuth and altitude in degrees; elevation is a read-write alias of angHeight and
 * azimuth a read-only alias of azAngle.
 */
package astro.riseset

class HorizontalCoordinates(@JvmField var azAngle: Double, @JvmField var angHeight: Double) {
	var elevation: Double
		get() = angHeight
		set(v) { angHeight = v }

	val azimuth: Double
		get() = azAngle

	override fun toString(): String {
		return "azimuth  " + azAngle + "\nelevation  " + angHeight
	}
}
