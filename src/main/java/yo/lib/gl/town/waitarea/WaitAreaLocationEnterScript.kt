/*
 * Puts the man into the location's wait area by running ManWaitAreaScript as a sub-script.
 */
package yo.lib.gl.town.waitarea

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript

class WaitAreaLocationEnterScript(man: Man, private val waitAreaLocation: WaitAreaLocation) : ManScript(man) {
    override fun doStart() {
        runSubScript(ManWaitAreaScript(waitAreaLocation.area, man))
    }
}
