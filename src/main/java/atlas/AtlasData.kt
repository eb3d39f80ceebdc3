package atlas

/**
 * The regions of a texture atlas, as its description file gives them: name and pixel bounds (as
 * text), and nine-slice insets where the region has them.
 */
interface AtlasData {
    fun regionCount(): Int

    fun region(i: Int): Region

    interface Region {
        fun name(): String
        fun left(): String?
        fun top(): String?
        fun width(): String?
        fun height(): String?
        fun splitX(): String?
        fun splitY(): String?
    }
}
