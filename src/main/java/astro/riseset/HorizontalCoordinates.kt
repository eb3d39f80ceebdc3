package astro.riseset

class HorizontalCoordinates(@JvmField var azAngle: Double, @JvmField var angHeight: Double) {
	override fun toString(): String {
		// Both values are in degrees.
		return "azimuth  " + azAngle + "\nelevation  " + angHeight
	}
}
