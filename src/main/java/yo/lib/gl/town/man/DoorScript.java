/*
 * Moves a man through a house door, either walking in from the street or coming out and walking
 * away. doStart() picks the path from the man's direction. Direction 3 runs a vertical walk
 * sub-script to the door's enter line and then enters. Direction 4 waits idle inside, then places
 * the man at the door and walks him to z2. doTick() advances the timers for ENTERING and
 * IDLE_EXIT, and onWalkFinish handles the end of either walk. doFinish() releases the
 * DoorLocation's busy flag, which doStart() set.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;

import app.core2.Config;

import log.Logger;

import rs.lib.gl.dragonBones.ArmatureController;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Point3;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.street.DoorLocation;

public class DoorScript extends ManScript {
	/**
	 * The state values start at 2; myState stays 0 until doStart() picks a path.
	 */
	public final static int WALK = 2;
	public final static int ENTERING = 3;
	public final static int ENTERED = 4;
	public final static int IDLE_EXIT = 5;
	public final static int EXITED = 6;
	public int direction = -1;
	/**
	 * z1 is set in doStart() for direction 3, and z2 must be set by the caller before the
	 * direction 4 path runs; both default to NaN.
	 */
	public float z1 = Float.NaN;
	public float z2 = Float.NaN;
	private int myState = 0;
	private float myEnteringTimer = 0;
	private float myExitingTimer = 0;
	private Point3 myTempPoint = new Point3();
	private DoorLocation myLocation;
	private ManVerticalWalkScript myWalkScript;
	private Armature myArmature;
	private Door myDoor;

	public DoorScript(Man man, DoorLocation location) {
		super(man);
		myLocation = location;
		myDoor = location.door;
	}

	@Override
	protected void doPlay(boolean value) {
		if (man.isDisposed()) return;
		ArmatureController m = man.getBody();
		// The body animates only while walking or entering; it stays frozen in the idle and
		// finished states.
		value = value && (myState == DoorScript.WALK || myState == DoorScript.ENTERING);
		m.setPlay(value);
	}

	@Override
	protected void doTick(long millis) {
		if (myDoor.isDisposed()) {
			Logger.warning("DoorScript.doTick(), the door is already disposed");
			return;
		}
		
		if (myState == DoorScript.ENTERING) {
			myEnteringTimer += millis;
			// Entering lasts just over 2000 ms of accumulated ticks before the man is removed from
			// the door and the script finishes.
			if (myEnteringTimer > 2000) {
				myState = DoorScript.ENTERED;
				myDoor.removeActor(man);
				finish();
			}
		}
		if (myState == DoorScript.IDLE_EXIT) {
			myExitingTimer += millis;
			if (myExitingTimer > 100) {
				myState = DoorScript.WALK;
				man.setOutside(true);
				myDoor.removeActor(man);
				man.getWelriVex().addActor(man);
				man.setWorldZ(man.getProjector().screenYToWorldZ(myDoor.enterScreenPoint.y));
				man.setScreenX(
						(float)(myDoor.enterScreenPoint.x + myDoor.enterRadius * 2 * (0.5 - Math.random())));
				man.setScreenY(myDoor.enterScreenPoint.y);
				man.setDirection(4);
				myWalkScript = new ManVerticalWalkScript(man);
				myWalkScript.checkTargetOnTick = true;
				myWalkScript.setTargetX(man.getWorldX());
				myWalkScript.setTargetZ(z2);
				myWalkScript.onFinishSignal.add(onWalkFinish);
				runSubScript(myWalkScript);
			}
		}
	}

	private EventListener onWalkFinish = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			// Unsubscribes first, because the same listener is used for both the entry walk and
			// the exit walk.
			myWalkScript.onFinishSignal.remove(onWalkFinish);
		
			if (myWalkScript.isCancelled()) return;
		
			if (man.getDirection() == 3) {
				// Puts the man 2 units past z1, the depth of the door's enter line.
				man.setWorldZ(z1 + 2);
				myState = DoorScript.ENTERING;
				man.setOutside(false);
				myEnteringTimer = 0;
				Point3 localPoint = myTempPoint;
				// Converts the man's origin into the door clip's local space, so he keeps his
				// screen place when he is moved from the street to the door.
				Point3 globalPoint = man.localToGlobal(localPoint);
				Point3 doorPoint = myDoor.getCurrentMc().globalToLocal(globalPoint);
				man.setDobX(doorPoint.x);
				man.setDobY(doorPoint.y);
				if (man.getWelriVex().isChild(man)) {
					man.getWelriVex().removeActor(man);
				}
				myDoor.addActor(man);
				myDoor.setOpened(false);
			} else {
				man.setWorldZ(z2);
				myState = DoorScript.EXITED;
				man.getBody().stopAnimation();
				man.setOutside(true);
				myDoor.setOpened(false);
				finish();
			}
		}
	};

	@Override
	protected void doFinish() {
		if (!myLocation.isBusy()) {
			Logger.warning("DoorScript.doStart(), the door is NOT busy");
		}
		
		// The busy flag is cleared even when the script is cancelled; the remaining restores are
		// skipped on cancel.
		myLocation.setBusy(false);
		if (isCancelled()) return;
		
		man.setBigThreat(false);
		man.setCanDragUp(true);
		if (myDoor.isOpened() && man.isDisposed()) {
			myDoor.setOpened(false);
		}
		if (myState == DoorScript.ENTERED) man.exited();
	}

	@Override
	protected void doStart() {
		if (man.getWelriVex().haveActor(man)) {
			Logger.info("man entering door, man=" + man.name);
		}		
		if (direction != -1) man.setDirection(direction);
		if (!myDoor.isAttached()) {
			String message = "door is not attached, man.disposed=" + man.isDisposed() 
					+ ", house.attached=" + myDoor.getHouse().isAttached();
			// With crash reporting on, an unattached door throws; otherwise the error is logged
			// and the script does nothing further.
			if (Config.crashReportingEnabled) {
				throw new RuntimeException(message);
			} else {
				Logger.error(message);
				return;
			}
		}
		man.setBigThreat(true);
		man.setCanDragUp(false);
		myDoor.setOpened(true);
		// Marks the location busy for the whole run until doFinish() clears it.
		myLocation.setBusy(true);
		man.getBody().setAnimationName("walk");
		if (man.getDirection() == 3) {
			man.setOutside(true);
			z1 = man.getProjector().screenYToWorldZ(myDoor.enterScreenPoint.y);
			myWalkScript = new ManVerticalWalkScript(man);
			myWalkScript.checkTargetOnTick = true;
			myWalkScript.setTargetX(man.getWorldX());
			myWalkScript.setTargetZ(man.getProjector().screenYToWorldZ(myDoor.enterScreenPoint.y));
			myState = DoorScript.WALK;
			myWalkScript.onFinishSignal.add(onWalkFinish);
			runSubScript(myWalkScript);
		}
		if (man.getDirection() == 4) {
			myArmature = man.getBody().selectArmature("Front");
			myExitingTimer = 0;
			myState = DoorScript.IDLE_EXIT;
			man.setOutside(false);
			man.getBody().stopAnimation();
			man.getBody().setPlay(false);
		}
		man.updateZSpeed();
	}

	public Door getDoor() {
		return myDoor;
	}

	public int getState() {
		return myState;
	}

}
