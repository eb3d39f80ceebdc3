package ui

import android.view.ViewGroup

object ViewGroupUtils {
    /**
     * The children of a group that are groups themselves, in order.
     */
    @JvmStatic
    fun getChildren(group: ViewGroup): MutableList<ViewGroup> {
        val result = ArrayList<ViewGroup>()
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ViewGroup) result.add(child)
        }
        return result
    }
}
