/*
 * A street location tied to a house door: x and depth come from the door's entry point, the busy
 * flag is mirrored onto the door, and spawning is passed to a pluggable handler.
 */
package yo.lib.gl.town.street;

import log.Logger;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;

public class DoorLocation extends GateLocation {
	public CarStreet carStreet;
	public Door door;
	public SpawnHandler spawnHandler = null;

	public DoorLocation(WelriVex welriVex, Door door, String side) {
		this.door = door;
		if (door == null) Logger.error("door is null");
		this.id = side;
		// With a null door the error is logged and x and z are left unassigned.
		if (door == null) {
			return;
		}
		x = door.enterScreenPoint.x;
		z = welriVex.getView().projector.screenYToZ(door.enterScreenPoint.y);
	}

	@Override
	public void selected(Man man) {
		door.spawnMan(man);
		setBusy(true);
	}

	@Override
	public void setBusy(boolean b) {
		super.setBusy(b);
		door.setBusy(b);
	}

	@Override
	public void spawn(Man man) {
		// spawnHandler starts null and must be assigned before spawn is called.
		spawnHandler.handleSpawn(this, man);
	}

	public interface SpawnHandler {
		void handleSpawn(DoorLocation loc, Man man);
	}

}
