/*
 * A street vehicle that carries up to a driver and a passenger as child display objects placed at
 * sit points, and changes its target speed when tapped. Motion advances only while getState() is
 * 0, and disposal also disposes riders not yet disposed.
 */
package yo.lib.gl.town.motorbike;

import random.RandomUtils;

import rs.lib.mp.pixi.DisplayEvent;
import rs.lib.mp.pixi.Point3;

import yo.lib.gl.town.car.CarColor;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.vehicle.StreetVehicle;

public class Motorbike extends StreetVehicle {
	protected Point3 myDriverSitPoint;
	protected Point3 myPassengerSitPoint;
	private int myTapCount = 0;
	private Man myDriver;
	private Man myPassenger;

	public Motorbike(WelriVex welriVex, String id) {
		super(welriVex, id, 0.35F);
	}

	@Override
	public void doDispose() {
		if (myDriver != null) {
			if (!myDriver.isDisposed()) {
				myDriver.dispose();
			}
			myDriver = null;
		}
		if (myPassenger != null) {
			if (!myPassenger.isDisposed()) {
				myPassenger.dispose();
			}
			myPassenger = null;
		}
		super.doDispose();
	}

	@Override
	protected void doTap(DisplayEvent event) {
		super.doTap(event);
		// Two taps halve the speed, every third tap quadruples it
		float velocity = vx;
		if (myTapCount % 3 == 0) velocity /= 2;
		if (myTapCount % 3 == 1) velocity /= 2;
		if (myTapCount % 3 == 2) velocity *= 4;
		preferredVx = velocity;
		myTapCount++;
	}

	@Override
	public void randomise() {
		super.randomise();
		if (color1 == -1) color1 = RandomUtils.randomElement(CarColor.BUG);
	}

	public void selectDriver(Man man) {
		// A different previous rider is disposed before the swap, and the matching sit point must
		// already be non-null because it is read right after.
		if (myDriver == man) return;
		if (myDriver != null) myDriver.dispose();
		myDriver = man;
		man.setWorldX(myDriverSitPoint.x);
		man.setWorldY(myDriverSitPoint.y);
		addChild(man);
	}

	public void selectPassenger(Man man) {
		if (myPassenger == man) return;
		if (myPassenger != null) myPassenger.dispose();
		myPassenger = man;
		man.setWorldX(myPassengerSitPoint.x);
		man.setWorldY(myPassengerSitPoint.y);
		addChild(man);
	}

	@Override
	public void tick(long delta) {
		super.tick(delta);
		if (getState() != 0) return;
		tickSpeed(delta, preferredVx, preferredAcceleration);
		tickMotion(delta);
	}
}
