/*
 * A mutable record of one classified document: its display name, whether it counts as an image or
 * as a special document, and its MIME type.
 */
package app.docs

class DocumentInfo {
    /**
     * Stays empty until setName is called; both flags stay false unless set.
     */
    private var name = ""
    private var image = false
    private var special = false

    private var mimeType: String? = null

    fun getName(): String {
        return name
    }

    fun getImage(): Boolean {
        return image
    }

    fun setImage(value: Boolean) {
        image = value
    }

    fun getSpecial(): Boolean {
        return special
    }

    fun setSpecial(value: Boolean) {
        special = value
    }

    fun setMimeType(value: String?) {
        mimeType = value
    }

    fun setName(value: String) {
        name = value
    }
}
