package fragments

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    /**
     * Removes the fragment added under the tag, if there is one.
     */
    fun removeFragment(fragmentManager: FragmentManager, tag: String) {
        val fragment = fragmentManager.findFragmentByTag(tag) ?: return
        fragmentManager.beginTransaction().remove(fragment).commitNow()
    }
}
