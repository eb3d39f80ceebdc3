package app.widget.style

/**
 * The screens of the landscape photo editor; the id is the screen name handed to the editor.
 */
enum class EditorType(val id: String) {
    SKY_EDITOR("skyEditor"),
    ERASER_CHOICE("eraserChoice"),
    ROTATE("rotate"),
    OUTLINE("outline"),
    CROP("crop"),
    HORIZON_LEVEL("horizonLevel"),
    PROPERTIES("properties");

    fun screenName(): String = id
}
