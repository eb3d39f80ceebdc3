/*
 * Groups seven first-line house parts, each made from an asset path and scale 225, and adds them
 * to this landscape in order from house1 to house7. Extra getters give some houses shop names.
 */
package landscape.firstline

import yo.lib.mp.gl.landscape.core.LandscapePart

class FirstLineLandscape(): LandscapePart() {
	val house1 = ShopHousePart("first_line_house_1", 225f)
	val house2 = FlatHousePart("first_line_house_2", 225f)
	val house3 = CafeHousePart("first_line_house_3", 225f)
	val house4 = FirstLineHouse4("first_line_house_4", 225f)
	val house5 = FirstLineHouse5("first_line_house_5", 225f)
	val house6 = FirstLineHouse6("first_line_house_6", 225f)
	val house7 = FirstLineHouse7("first_line_house_7", 225f)
	// The town life names the houses by their shops, from left to right.
	val pizza get() = house1
	/**
	 * cafe1 and cafeHouse both return house3, while house2 and house7 have no shop name.
	 */
	val cafe1 get() = house3
	val cafeHouse get() = house3
	val cafe2 get() = house4
	val fineFoods get() = house5
	val shoes get() = house6

	init {
		this.add(house1)
		this.add(house2)
		this.add(house3)
		this.add(house4)
		this.add(house5)
		this.add(house6)
		this.add(house7)
	}

	companion object {
	}
}
