/*
 * Takes a man through a list of street locations. Every location is reserved at start and released
 * when the man reaches it or the route is cancelled. For each leg a sub-script is picked by where
 * the man is and where he is going: a gate exit, a gate entry, a street walk, an avenue walk, or a
 * plain vertical or horizontal walk. Each finish handler removes itself, consumes the front
 * location, selects it and starts the next leg. At the last location its enter script takes over
 * if it has one. A route ending at an anchor-1 or anchor-2 location marks the man as exited when
 * the script finishes.
 */
package yo.lib.gl.town.man;

import app.core2.Config;
import log.Logger;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.script.Script;
import rs.lib.mp.script.Script.FinishEvent;

import yo.lib.gl.creature.CreatureWalkBehavior;
import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

public class ManRouteScript extends ManScript {
	private ArrayList<StreetLocation> myRoute;
	/**
	 * When true, the first location is a destination rather than the man's own spot, so it is not
	 * consumed at start.
	 */
	public boolean startFromCurrentLocation = false;
	
	public ManRouteScript(Man man, ArrayList<StreetLocation> route) {
		super(man);
		// An empty route only warns here; doStart then finishes at once.
		if (route.size() == 0) Logger.warn("ManRouteScript(), route is empty");
		myRoute = route;
	}

	/**
	 * Recomputed in doStart from the last location's anchor being 1 or 2.
	 */
	private boolean myEndIsExit = true;

	@Override
	protected void doStart() {
		// on notable date 2, half of the men get a hearts controller
		if (man.landscapeView.context.getDay().isNotableDate(2)) {
			if (Math.random() < 0.5) {
				ManHeartsController controller = new ManHeartsController(man);
				man.setHeartsController(controller);
				controller.start();
			}
		}

		if (myRoute.size() == 0) {
			finish();
			return;
		}

		// Every reservation here is matched by a release when the location is removed, or in
		// doFinish on cancel.
		for (StreetLocation location : myRoute) {
			location.reserve();
		}

		// last location is an exit or an entrance?
		StreetLocation last = myRoute.get(myRoute.size() - 1);
		myEndIsExit = (last.anchor == 2) || (last.anchor == 1);
		if (startFromCurrentLocation) {
			startNextRouteSegment();
			return;
		}
		// The first location counts as where the man already stands, so it is consumed without
		// walking.
		StreetLocation location = myRoute.remove(0);
		location.release();
		if (man.streetLocation != location)man.selectStreetLocation(location);
		startNextRouteSegment();
	}

	@Override
	protected void doFinish() {
		if (!man.isDisposed()) {
			man.getBody().stopAnimation();
		}

		// A cancelled route releases the locations not reached and skips the exit step.
		if (this.isCancelled()) {
			for (StreetLocation location : myRoute) {
				location.release();
			}
			myRoute.clear();
			return;
		}
		if (myEndIsExit) {
			man.exited();
		}
	}

	private EventListener onStreetWalkFinish = new EventListener<ScriptEvent>() {
		@Override
		public void onEvent(ScriptEvent event) {
			Script script = event.script;
			script.onFinishSignal.removeEventListener(this);
			if (script.isCancelled()) return;
			if (man.isDisposed()) return;
			StreetLocation location = myRoute.get(0);
			float locZ = location.z;
			float manZ = man.getWorldZ();
			// A NaN location z counts as a match; otherwise a vertical walk closes the z gap
			// first, and onVerticalWalkFinish then consumes the location.
			boolean zMatch = (manZ == locZ) | (Float.isNaN(locZ));
			if (!zMatch) {
				ManVerticalWalkScript vscript = new ManVerticalWalkScript(man);
				vscript.checkTargetOnTick = true;
				StreetLocation targetLocation;
				if (Float.isNaN(location.z)) {
					targetLocation = man.streetLocation;
				} else {
					targetLocation = location;
				}
				vscript.setTargetZ(targetLocation.z);
				vscript.onFinishSignal.addEventListener(onVerticalWalkFinish);
				runSubScript(vscript);
				return;
			}
			// Street leg done: consume the location, finish if it was the last, else start the
			// next leg.
			location = myRoute.remove(0);
			location.release();
			if (myRoute.size() == 0) {
				finish(location);
				return;
			}
			man.selectStreetLocation(location);
			startNextRouteSegment();
		}
	};

	private EventListener onAvenueWalkFinish = new EventListener<ScriptEvent>() {
		@Override
		public void onEvent(ScriptEvent event) {
			Script script = event.script;
			script.onFinishSignal.removeEventListener(this);
			if (script.isCancelled()) return;
			if (man.isDisposed()) return;
			StreetLocation location = myRoute.remove(0);
			location.release();
			if (myRoute.size() == 0) {
				finish(location);
				return;
			}
			man.selectStreetLocation(location);
			startNextRouteSegment();
		}
	};

	private EventListener onVerticalWalkFinish = new EventListener<ScriptEvent>() {
		@Override
		public void onEvent(ScriptEvent event) {
			// The event is cast to FinishEvent to read the script that finished.
			Script script = ((FinishEvent)event).script;
			script.onFinishSignal.removeEventListener(this);
			if (script.isCancelled()) return;
			StreetLocation location = myRoute.remove(0);
			location.release();
			if (myRoute.size() == 0) {
				finish(location);
				return;
			}
			man.selectStreetLocation(location);
			startNextRouteSegment();
		}
	};

	private EventListener onHorizontalWalkFinish = new EventListener<ScriptEvent>() {
		@Override
		public void onEvent(ScriptEvent event) {
			Script script = ((FinishEvent)event).script;
			script.onFinishSignal.removeEventListener(this);
			if (script.isCancelled()) return;
			StreetLocation location = myRoute.remove(0);
			location.release();
			if (myRoute.size() == 0) {
				finish(location);
				return;
			}
			man.selectStreetLocation(location);
			startNextRouteSegment();
		}
	};

	private void finish(StreetLocation location) {
		man.selectStreetLocation(location);
		
		// If the location has an enter script, the man runs it and this script does not finish
		// here.
		Script playScript = location.createEnterScript(man);
		if (playScript != null) {
			man.runScript(playScript);
			return;
		}
		
		finish();
	}

	private EventListener onExitEntrance = new EventListener<ScriptEvent>() {

		@Override
		public void onEvent(ScriptEvent event) {
			Script script = event.script;
			script.onFinishSignal.removeEventListener(this);
			if (script.isCancelled()) return;
			afterExitEntrance();
		}

	};
	private void afterExitEntrance() {
		StreetLocation location = myRoute.remove(0);
		location.release();
		// The location is selected before the empty check, so an empty route still ends at it.
		man.selectStreetLocation(location);
		if (myRoute.size() == 0) {
			Logger.warn("ManRouteScript.onDoorwayScriptFinish(), myPath.length == 0, finish");
			finish();
			return;
		}
		startNextRouteSegment();
	}

	private void startNextRouteSegment() {
		if (myRoute.size() == 0) {
			Logger.warn("startNextPathSegment(), myPath is empty");
			return;
		}

		// Without the attached WelriVex, this throws when crash reporting is enabled and otherwise
		// logs and goes on.
		if (!man.getWelriVex().isAttached()) {
			String msg = "WelriVex is not attached, man=" + man + ", man.parent=" + man.parent;
			if(Config.crashReportingEnabled) throw new RuntimeException(msg);
			Logger.error(msg);
		}
		StreetLocation location = myRoute.get(0);
		
		if (man.streetLocation instanceof GateLocation) {
			GateLocation oldExitLocation = (GateLocation) man.streetLocation;//we are leaving from an entrance
			
			// Leaving a gate: its exit script heads to the next location's z, or a plain vertical
			// walk does if the gate gives none.
			Script exitScript = oldExitLocation.createExitScript(man, location.z);
			if(exitScript == null){
				ManVerticalWalkScript script = new ManVerticalWalkScript(man);
				script.setTargetZ(location.z);
				script.checkTargetOnTick = true;
				exitScript = script;
			}
			
			exitScript.onFinishSignal.addEventListener(onExitEntrance);
			runSubScript(exitScript);
			return;
		} else if (location instanceof GateLocation) {
			GateLocation gateLocation = (GateLocation) location;
			// A busy gate drops the whole route and retries with one random entrance on the same
			// street; direction 1 asks for kind 1 and any other direction for kind 2.
			if (gateLocation.isBusy()) {
				// find another entrance
				for (StreetLocation needRelease : myRoute) {
					needRelease.release();
				}
				myRoute.clear();
				Street street = (Street) location.road;
				
				StreetLocation newLocation = man.getWelriVex().getMenController().randomiseStreetEntrance(street, man.getDirection() == 1 ? 1 : 2);
				
				myRoute.add(newLocation);
				startNextRouteSegment();
				return;
			}
			
			Script enterScript = gateLocation.createEnterScript(man);
			// A free gate's enter script runs on the man itself, with no finish listener here.
			man.runScript(enterScript);
			return;
		} else {
			if (man.streetLocation != null && man.streetLocation.road instanceof Street) {
				Street street = (Street) man.streetLocation.road;
				// Uses the location's x, or for an avenue location with NaN x, the avenue's x at
				// the man's current z; a NaN result falls through to the code below.
				float randomX = location.x;
				if (location.road instanceof Avenue) {
					Avenue avenue = (Avenue)location.road;
					if (Float.isNaN(randomX)) randomX = avenue.getXForZ(man.getWorldZ(), location.direction);
				}
				if (!Float.isNaN(randomX)) {
					StreetWalkScript walkScript = new StreetWalkScript(man, street);
					walkScript.autoExit = (location.anchor == 1) || (location.anchor == 2);
					walkScript.setTargetAnchor(location.anchor);
					walkScript.setTargetX(randomX);
					walkScript.checkTargetOnTick = true;
					walkScript.onFinishSignal.addEventListener(onStreetWalkFinish);
					runSubScript(walkScript);
					return;
				}
			}
		}
		
		
		float targetZ;
		// On an avenue, the target z is the location's z or, for a street location with NaN z, a
		// random z on that street. Direction and target x follow from it.
		if (man.streetLocation != null && man.streetLocation.road instanceof Avenue) {
			Avenue avenue = (Avenue) man.streetLocation.road;
			targetZ = location.z;
			if (location.road instanceof Street) {
				Street street = (Street) location.road;
				if (Float.isNaN(targetZ)) {
					targetZ = street.randomiseZ();
				}
			}
			// direction 3 walks towards larger z, 4 towards smaller z
			man.setDirection(targetZ > man.getWorldZ() ? 3 : 4);
			ManAvenueWalkScript walkScript = new ManAvenueWalkScript(man, avenue);
			walkScript.setTargetZ(targetZ);
			float targetX = avenue.getXForZ(targetZ, man.getDirection());
			walkScript.setTargetX(targetX);
			walkScript.checkTargetOnTick = true;
			walkScript.onFinishSignal.addEventListener(onAvenueWalkFinish);
			runSubScript(walkScript);
			return;
		}
		// A vertical walk only; if x also differs, the leg is abandoned with a warning.
		if (man.getWorldZ() != location.z && !Float.isNaN(location.z)) {
			if (man.getWorldX() != location.x && !Float.isNaN(location.x)) {
				Logger.warn("both z and x do not match");
				return;
			}
			ManVerticalWalkScript vscript = new ManVerticalWalkScript(man);
			vscript.checkTargetOnTick = true;
			StreetLocation targetLocation;
			if (Float.isNaN(location.z)) {
				targetLocation = man.streetLocation;
			} else {
				targetLocation = location;
			}
			vscript.setTargetZ(targetLocation.z);
			vscript.onFinishSignal.addEventListener(onVerticalWalkFinish);
			runSubScript(vscript);
			return;
		}
		// Reached only when z matches or is NaN, so only x is walked. When both already match or
		// are NaN, no sub-script starts.
		if (man.getWorldX() != location.x && !Float.isNaN(location.x)) {
			if (man.getWorldZ() != location.z && !Float.isNaN(location.z)) {
				Logger.warn("both z and x do not match");
				return;
			}
			CreatureWalkBehavior hscript = new CreatureWalkBehavior(man);
			hscript.checkTargetOnTick = true;
			StreetLocation targetLocation;
			if (Float.isNaN(location.x)) {
				targetLocation = man.streetLocation;
			} else {
				targetLocation = location;
			}
			hscript.setTargetX(targetLocation.x);
			hscript.onFinishSignal.addEventListener(onHorizontalWalkFinish);
			runSubScript(hscript);
			return;
		}
	}

}
