package app.device

/** The sprite tree node that a display object was built from, kept in its data. */
class MpFbDisplayObjectHolder(private val dob: FbDisplayObject) {
    fun getDob(): FbDisplayObject = dob

    /** The child node whose name is key, or null. */
    fun findChildByKey(key: String): FbDisplayObject? {
        for (i in 0 until dob.getChildCount()) {
            val child = dob.getChildAt(i)
            if (child.getName() == key) return child
        }
        return null
    }
}
