/*
 * Font name and text size keying a style cache, compared by identity.
 */
package text2

class FontStyle (var fontName: String, var size: Int) {

    companion object

}
