/*
 * Walks a man along an avenue in z and sets x by linear interpolation from the start point to the
 * target point. A sub-script for each walk is built by a route script, which sets the targets
 * before the start. Each tick moves the man by vz, but the man never passes the nearest
 * same-direction man ahead. Before each crossing car street the man may stop in a wait state until
 * a vehicle has gone by. His speed drops to that of the slowest slower man ahead, and nearby
 * big-threat points of interest set a flag. The walk finishes once z passes the target, checked
 * each tick or after each walk animation loop.
 */
package yo.lib.gl.town.man;

import app.core2.DirectionMath;

import dragonBones.Armature;

import java.util.List;

import log.Logger;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.actor.Actor2d;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.vehicle.StreetVehicle;

public class ManAvenueWalkScript extends ManScript {
	private Armature myArmature;
	/**
	 * Fires after each walk animation loop and checks the target there when checkTargetOnTick is
	 * false.
	 */
	private EventListener onLoopComplete = b -> {
		man.controlPoint();
		if (!this.isRunning()) return;
		onStep();
	};

	private Avenue myAvenue;

	/**
	 * Either WALK or WAIT_VEHICLE; z moves only in WALK.
	 */
	private int myState;
	private static final int WALK = 1;
	private static final int WAIT_VEHICLE = 2;
	/**
	 * The four start and target fields stay NaN until set. doStart records the start values, and
	 * an unset target x becomes the start x, so x then stays fixed.
	 */
	private float myStartZ;
	private float myTargetZ;
	private float myStartX;
	private float myTargetX;
	/**
	 * When true, the target is checked each tick; otherwise only in onStep after an animation
	 * loop.
	 */
	public boolean checkTargetOnTick;

	/**
	 * The next car street ahead and the z at which the man stops to look; null and NaN when no
	 * such street is ahead.
	 */
	private CarStreet myNextVehicleStreet;
	private float myNextVehicleStreetZ;
	/**
	 * Speed of the slowest man ahead who is slower than this man's preferred speed, or -1 if there
	 * is none.
	 */
	private float myBlockingSpeed;
	/**
	 * Wait countdown in deltaTime units; -1 when no wait is running.
	 */
	private long myWaitVehicleTimer;

	public ManAvenueWalkScript(Man man, Avenue avenue) {
		super(man);
		checkTargetOnTick = false;

		myState = WALK;
		myStartZ = Float.NaN;
		myTargetZ = Float.NaN;
		myStartX = Float.NaN;
		myTargetX = Float.NaN;
		myWaitVehicleTimer = -1;
		myBlockingSpeed = -1;

		myAvenue = avenue;
	}

	@Override
	protected void doTick(long deltaTime) {

		if (myState == WALK) {
			float z = man.getWorldZ();

			float nextZ = z + man.vz * deltaTime;

			// direction 3 walks towards larger z
			Actor2d prev = man.getPreviousMan();
			// True when the step would take the man beyond the previous man in the walk direction;
			// then z is not advanced this tick. Example: direction 3, previous man at z 50, nextZ
			// 52 gives true.
			boolean passPrevMan = (prev != null) && (nextZ > prev.getWorldZ()) == (man.getDirection() == 3);
			if (!passPrevMan) man.setWorldZ(nextZ);

			// if there's a crossing street up ahead . . .
			checkNextVehicleStreetCrossing();

			// Fraction of the z path done, used to interpolate x. Example: start z 0, target z
			// 100, now 25, start x 10, target x 50 gives t 0.25 and x 20. Equal start and target z
			// give t 1, as the walk is already complete.
			float t = myTargetZ == myStartZ ? 1f : (man.getWorldZ() - myStartZ) / (myTargetZ - myStartZ);
			float x = myStartX + (myTargetX - myStartX) * t;
			man.setWorldX(x);

			// check if close to points of interests
			float thunder = man.landscapeView.getVectorScale() * 30;
			List<StreetLocation> pois = myAvenue.pois;
			if (null != pois) {
				int il = pois.size();
				boolean bigThreat = false;
				for (int i = 0; i < il; i++) {
					StreetLocation p = pois.get(i);
					// Any close big-threat poi in the list sets the flag.
					bigThreat |= p.bigThreat && Math.abs(nextZ - p.z) < thunder;
				}
				man.setBigThreat(bigThreat);
			}
			if (checkTargetOnTick) checkTargetZ();
		} else if (myState == WAIT_VEHICLE) {
			myWaitVehicleTimer -= deltaTime;
			if (myWaitVehicleTimer < 0) {
				// The crossing is checked again, which either restarts the wait or crosses.
				onWaitVehicleTimerFinish();
			}
		}
	}

	private void checkTargetZ() {
		if (Float.isNaN(myTargetZ)) {
			Logger.warn("myTargetZ is Float.NaN");
			return;
		}
		// has it reached destination? direction 4 walks towards smaller z
		if (man.getDirection() == 4) {
			// Only a strict pass finishes the walk, and z is clamped to the target; z exactly
			// equal to the target does not finish it.
			if (man.getWorldZ() < myTargetZ) {
				man.setWorldZ(myTargetZ);
				finish();
			}
		} else {
			if (man.getWorldZ() > myTargetZ) {
				man.setWorldZ(myTargetZ);
				finish();
			}
		}
	}

	private EventListener onActorAdded = (b) -> {
		synchToSiblings();
	};

	private EventListener onActorRemoved = (b) -> {
		synchToSiblings();
	};

	@Override
	protected void doPlay(boolean value) {
		if (man.isDisposed()) return;
		updateTrackPlay();
	}

	@Override
	protected void doStart() {
		man.setPreviousMan(null);
		// A man walking towards larger z shows his back armature, and any other direction shows
		// his front.
		String prefix = man.getDirection() == 3 ? "Back" : "Front";
		man.getBody().setAnimationName("walk");
		myArmature = man.getBody().selectArmature(prefix);
		myStartX = man.getWorldX();
		if (Float.isNaN(myTargetX)) {
			myTargetX = myStartX;
		}
		myStartZ = man.getWorldZ();
		// Picks the previous man and the speed before the first tick, and before listeners are
		// added.
		synchToSiblings();
		updateNextVehicleStreet();
		man.getBody().startAnimation();
		man.getBody().setPlay(isPlay());
		myArmature.addEventListener("loopComplete", onLoopComplete);
		myAvenue.onActorAdded.addEventListener(onActorAdded);
		myAvenue.onActorRemoved.addEventListener(onActorRemoved);
	}

	@Override
	protected void doFinish() {
		man.setPreviousMan(null);
		// Removes exactly the listeners doStart added, so doStart must have run before this.
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		myArmature = null;
		myAvenue.onActorAdded.removeEventListener(onActorAdded);
		myAvenue.onActorRemoved.removeEventListener(onActorRemoved);
	}

	private void onStep() {
		if (myState == WALK && checkTargetOnTick == false) checkTargetZ();
	}

	private void checkNextVehicleStreetCrossing() {
		int dirSign = DirectionMath.directionSign(man.getDirection());
		// A NaN stop z, meaning no street is ahead, makes this test false, so no check runs.
		if ((man.getWorldZ() - myNextVehicleStreetZ) * dirSign <= 0) {
			checkDangerVehicle();
		}
	}

	private void checkDangerVehicle() {
		// находим ближайшую машину и в зависимости от скоростей решаем - останавливаться или нет
		StreetVehicle dangerVehicle = findClosestDangerVehicle(myNextVehicleStreet);
		if (dangerVehicle != null) {
			Road road = myNextVehicleStreet;
			// The crossing distance is the road's z width plus 5 scaled units. The man waits if
			// the vehicle covers its gap dx sooner than he crosses. Example: dz 20, vz 0.1 gives t
			// 200; dx 50, vx 0.5 gives tx 100, so he is blocked and waits 500.
			float dz = 5 * man.landscapeView.getVectorScale() + Math.abs(road.z1 - road.z2);
			int dir = dangerVehicle.getDirection();
			float dirSign = DirectionMath.directionSign(dir);
			float dx = (man.getWorldX() - (dangerVehicle.getWorldX() + dirSign * dangerVehicle.getBoundsWidth() / 2));
			dx *= dirSign; // vehicle is 100px going right and i'm at 500 then dx must be >0, i.e. 500-100 => 400
			float t = Math.abs(dz / man.vz);
			float tx = Math.abs(dx / dangerVehicle.vx);
			boolean blocked = tx < t ? true : false;
			if (blocked) {
				enterState(WAIT_VEHICLE);
				myWaitVehicleTimer = 500;
				return;
			}
		}
		// No vehicle or no threat: target the next street and keep walking.
		crossStreet();
	}

	private StreetVehicle findClosestDangerVehicle(CarStreet street) {
		StreetVehicle closestDangerVehicle = null;
		int il = street.getActors().size();
		float dangerDistance = Float.MAX_VALUE;
		for (int i = 0; i < il; i++) {
			Actor2d a = street.getActors().get(i);
			if (a instanceof StreetVehicle) {
				StreetVehicle v = (StreetVehicle) a;
				int dir = v.getDirection();
				float dirSign = DirectionMath.directionSign(dir);
				// Gap from the man to the vehicle's front edge, measured along the direction the
				// vehicle travels.
				float dx = (man.getWorldX() - (v.getWorldX() + dirSign * v.getBoundsWidth() / 2));

				dx *= dirSign; // vehicle is 100px going right and i'm at 500 then dx must be >0, i.e. 500-100 => 400
				// A vehicle whose front has not reached the man is a candidate, and the smallest
				// gap wins.
				if (dx >= 0) {
					if (dx < dangerDistance) {
						closestDangerVehicle = v;
						dangerDistance = dx;
					}
				} else {
					float dx2 = (man.getWorldX() - (v.getWorldX() - dirSign * v.getBoundsWidth() / 2));
					dx2 *= dirSign;
					// The front has passed but the rear has not, so the vehicle is level with the
					// man and is returned at once; vehicles wholly past are ignored.
					if (dx2 > 0) {
						return v;
					}
				}
			}
		}
		return closestDangerVehicle;
	}

	private void onWaitVehicleTimerFinish() {
		myWaitVehicleTimer = -1;

		if (myWaitVehicleTimer == -1) {
			checkNextVehicleStreetCrossing();
		} else {
			// wait more
		}
	}

	private void enterState(int state) {
		if (myState == state) return;
		myState = state;
		updateTrackPlay();
	}

	private void updateTrackPlay() {
		if (man.getBody() == null) {
			RuntimeException e = new RuntimeException();
			throw e;
		}
		// Animation is paused while the man waits for a vehicle.
		man.getBody().setPlay(isPlay() && myState != WAIT_VEHICLE);
	}

	private void crossStreet() {
		enterState(WALK);
		updateNextVehicleStreet();
	}

	private void updateNextVehicleStreet() {
		CarStreet prevVehicleStreet = myNextVehicleStreet;
		myNextVehicleStreet = null;
		float distance = Float.NaN;
		myNextVehicleStreetZ = Float.NaN;
		int il = myAvenue.intersections.size();
		for (int i = 0; i < il; i++) {
			Street street = myAvenue.intersections.get(i).street;
			if (!(street instanceof CarStreet)) continue;
			CarStreet carStreet = (CarStreet) street;
			// Skipping the street just crossed keeps the man from stopping at it again.
			if (prevVehicleStreet == carStreet) continue; // skip road I just crossed
			// Stop 4 units before the near edge: z2 - 4 for direction 3, z1 + 4 otherwise.
			// Example: man at 100 walking down, z1 80, gives a stop at 84 and d 16. A negative or
			// NaN d is dropped.
			float z = carStreet.z1 + 4;
			float d = actor.getWorldZ() - z;
			if (man.getDirection() == 3) {
				z = carStreet.z2 - 4;
				d = z - actor.getWorldZ();
			}
			if (!(d >= 0)) continue; // исключаем улицы, которые мы уже прошли
			if (Float.isNaN(distance) || d < distance) {
				myNextVehicleStreetZ = z;
				myNextVehicleStreet = carStreet;
				distance = d;
			}
		}
	}

	private void synchToSiblings() {

		myBlockingSpeed = -1;
		int il = myAvenue.getActors().size();
		Man fallback = null;
		for (int i = 0; i < il; i++) {
			// Each avenue actor must be a Man for this cast.
			Man a = (Man) myAvenue.getActors().get(i);
			if (a == man) continue;
			if (a.getDirection() != man.getDirection()) continue;
			if (a.getWorldZ() == man.getWorldZ()) continue;
			// Keeps only men ahead. Example: direction 3, me at z 10, other at 20, so he is kept.
			if ((a.getWorldZ() > man.getWorldZ()) != (man.getDirection() == 3)) continue; // should be ahead of me
			if (a.getSpeed() < man.getPreferredSpeed()) {
				if (myBlockingSpeed == -1 || a.getSpeed() < myBlockingSpeed) {
					myBlockingSpeed = a.getSpeed();
				}
			}
			if (null == fallback) {
				fallback = a;
				continue;
			}
			// Keeps the man ahead who is nearest: the smaller z for direction 3, the larger z
			// otherwise.
			if ((a.getWorldZ() < fallback.getWorldZ()) == (a.getDirection() == 3)) {
				fallback = a;
			}
		}
		if (man == fallback) {
			Logger.warn("same man");
		}

		// A candidate whose previous-man chain already leads to this man is dropped, so the chain
		// cannot loop.
		if (fallback != null && fallback.findInPreviousMen(man, 0)) {
			Logger.warn("myMan prev loop, myMan.z=" + man.getWorldZ() + ", prev.z=" + fallback.getWorldZ());
			fallback = null;
		}
		man.setPreviousMan(fallback);
		updateSpeed();
	}

	private void updateSpeed() {
		// Preferred speed unless a slower man is ahead; then the man's z speed is refreshed for
		// doTick.
		man.setSpeed(man.getPreferredSpeed());

		if (myBlockingSpeed != -1) {
			man.setSpeed(myBlockingSpeed);
		}
		man.updateZSpeed();
	}

	/**
	 * Must be set before walking; a NaN target makes checkTargetZ warn and never finish.
	 */
	public void setTargetZ(float z) {
		myTargetZ = z;
	}

	public void setTargetX(float x) {
		myTargetX = x;
	}
}
