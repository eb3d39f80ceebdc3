/*
 * A position on a road, either a street measured along x or an avenue measured along z, with
 * optional anchoring to a street end and empty hooks for reserving and entering.
 */
package yo.lib.gl.town.street;

import rs.lib.mp.script.Script;

import yo.lib.gl.town.man.Man;

public class StreetLocation {
	public static final int ID_START = 1;
	public static final int ID_END = 2;
	public String id = null;
	public Road road = null;
	public StreetLane lane = null;
	public int anchor = -1;
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	public int direction = 0;
	public Boolean bigThreat = false;

	/**
	 * Builds a named point with only id and x set; road stays null, so resolvePosition returns z,
	 * which is NaN.
	 */
	public static StreetLocation poi(String name, float x) {
		StreetLocation sl = new StreetLocation();
		sl.id = name;
		sl.x = x;
		return sl;
	}

	public float resolvePosition() {
		if (road instanceof Street) {
			if (anchor == ID_START) {
				return road.x1;
			}
			else if (anchor == ID_END) {
				return road.x2;
			}
			return x;
		}
		return z;
	}

	@Override
	public String toString() {
		String result = "";
		if (road instanceof Street) {
			result = "street, id=" + road.id;
			result += ", x=" + x;
			result += ", anchor=" + anchor;
			result += ", direction=" + direction;
		}
		else if (road instanceof Avenue) {
			result = "avenue, id=" + road.id;
			result += ", z=" + z;
			result += ", anchor=" + anchor;
			result += ", direction=" + direction;
		}
		return result;
	}

	/**
	 * The base hooks do nothing, and createEnterScript returns null.
	 */
	public void release() {
	}

	public void reserve() {
	}

	public Script createEnterScript(Man man) {
		return null;
	}
}
