package yo.lib.gl.town.cafe

import yo.lib.gl.town.man.Man

/**
 * A cafe table and the chairs at it; men at one table toast together.
 */
class CafeTable(@JvmField val name: String) {
    @JvmField
    val chairs = ArrayList<CafeChairLocation>()

    fun findMenCount(): Int = chairs.count { it.man != null }

    /**
     * The other men at the table join the toast of [man].
     */
    fun requestToast(man: Man) {
        for (chair in chairs) {
            val other = chair.man
            if (other != null && other !== man) other.requestToast()
        }
    }
}
