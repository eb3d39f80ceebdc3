package app.hud

import rs.lib.mp.gl.display.LayoutBox

/**
 * Stand-in for the ads SDK's banner on the tablet HUD: the ads SDK is not part of this build, so
 * no banner is placed and getBanner() has none.
 */
class BannerController {
    fun getBanner(): LayoutBox? = null
}
