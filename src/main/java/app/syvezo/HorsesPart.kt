/*
 * Horse host part with its scale fixed at 1.5 that, on each start, gives its horses two areas at y
 * 865: a left one over x 0–320 and a right one over 468–960, leaving 320–468 in neither.
 */
package app.syvezo

import evtalor.HorseArea
import evtalor.EvtaLorPart

 class HorsesPart(name: String) : EvtaLorPart(name) {
    
    init {
        scale = 1.5f
    }
    
	override fun doStart() {
		super.doStart()
		val areas = ArrayList<HorseArea>()
		var area = HorseArea()
		area.isLeft = true
		area.isRight = false
		area.minX =  0f
		area.maxX = 320f
		area.y = 865f
		areas.add(area)
		
		area = HorseArea()
		area.isLeft = false
		area.isRight = true
        area.minX = 468f
        area.maxX = 960f
        area.y = 865f
		areas.add(area)
		
		this.areas = areas
	}

    companion object
}
