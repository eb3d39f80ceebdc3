/*
 * Pairs a colour int with a separate, mutable float alpha.
 */
package rs.lib.mp.color

class ArgbColor(@JvmField var color: Int = 0, @JvmField var alpha: Float = 0f) {


    override fun toString(): String {
        return "color=" + ColorUtil.toHexString(color) + ", alpha=" + alpha
    }
}
