/*
 * Manages up to two seasonal street walkers kept in two slots. Enabling picks names by location
 * (moroz primary and claus secondary when info.isCis(), otherwise claus as the only primary),
 * spawns the primary at once and schedules the secondary after a random delay. When a walker
 * exits, the primary re-enters on a random street while enabled; otherwise the walker is disposed,
 * its slot emptied, and the secondary's next spawn rescheduled. Disabling only stops the timer.
 */
package yo.lib.gl.town.street;

import random.RandomUtils;

import app.time.DelayTimer;

import app.render.Vector2;

import log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util2.TextUtils2;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.actor.ActorEvent;

import app.util3.Utils;

import app.season.decor.SeasonDecorController;

import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.moroz.Moroz;
import yo.lib.mp.model.location.LocationInfo;

public class MorozClausController {
	public static final int PRIMARY = 0;
	public static final int SECONDARY = 1;
	private static final Vector2 SECONDARY_SPAWN_RANGE_MS = new Vector2(5000, 300000);
	private MenController myHost;
	private boolean myIsEnabled;
	private DelayTimer myTimer;
	private String myPrimaryName;
	private String mySecondaryName;
	private EventListener onManExit = new EventListener<ActorEvent>() {
		@Override
		public void onEvent(ActorEvent event) {
			Moroz man = (Moroz) event.actor;
			int index = myMen.indexOf(man);
			if (index == -1) {
				Logger.warning("moroz not found in array");
				return;
			}
			man.selectStreetLocation(null);
			if (myIsEnabled && index == PRIMARY) {
				enterRandomly(index, man);
				return;
			}
			man.onExit.remove(this);
			man.dispose();
			if (myMen.get(index) == null) Logger.error("moroz man is not found");
			myMen.set(index, null);
			if (myIsEnabled && index == SECONDARY && mySecondaryName != null) {
				scheduleSecondarySpawn();
			}
		}
	};
	/**
	 * A fixed-size list backed by an array, so set works but add and remove throw; an empty slot
	 * holds null.
	 */
	private List<Moroz> myMen = Arrays.asList(new Moroz[2]);
	private final EventListener tick = (e) -> {
		spawn(SECONDARY);
	};

	public MorozClausController(MenController host) {
		myHost = host;
		// The timer fires tick, which spawns the secondary; its 1000 ms delay is replaced before
		// each start in scheduleSecondarySpawn.
		myTimer = new DelayTimer(1000L, 1);
		myTimer.changeEvent.add(tick);
	}

	private void enterRandomly(int index, Moroz man) {
		Street street = myHost.randomiseStreet();

		// When forced, always use the first man street
		if (SeasonDecorController.forceVisible) {
			street = myHost.getWelriVex().streets.get(myHost.getWelriVex().manStreetIndices.get(0));
		}

		man.selectStreetLocation(myHost.randomiseStreetEntrance(street));
		man.runScript(new StreetWalkScript(man, street));
	}

	private void scheduleSecondarySpawn() {
		myTimer.cancel();
		// The delay is drawn from SECONDARY_SPAWN_RANGE_MS, between 5 and 300 seconds.
		myTimer.setDelay((long) RandomUtils.randomInRange(SECONDARY_SPAWN_RANGE_MS));
		myTimer.start();
	}

	public Moroz createMan(int index) {
		ClassicManFactory factory = myHost.getFactory();
		String manName = "moroz";
		Moroz man = (Moroz) factory.createMan(manName);
		// Exits are handled by onManExit, which either disposes the walker or sends it back in.
		man.toDisposeOnExit = false;
		// Chooses Moroz when the slot matches the primary name: with primary moroz, index 0 gives
		// true == true and index 1 gives true == false, so slot 1 becomes Claus; with primary
		// claus both slots become Claus.
		if (Utils.equalsNullSafe(myPrimaryName, manName) == (index == PRIMARY)) {
			man.role = Gentleman.MOROZ;
		}
		else {
			man.role = Gentleman.CLAUS;
			manName = "claus";
		}
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			list.add(manName + "-" + TextUtils2.twoDigits(i + 1));
		}
		man.tapSoundNames = list.toArray(new String[list.size()]);
		man.getParticleHost().particleManager = myHost.getWelriVex().getParticleManager();
		man.randomise();
		man.onExit.add(onManExit);
		return man;
	}

	public void dispose() {
		if (myMen.get(0) != null) {
			Moroz morozMan = myMen.get(PRIMARY);
			morozMan.selectStreetLocation(null);
			morozMan.onExit.remove(onManExit);
			if (!morozMan.isDisposed()) {
				morozMan.dispose();
			}
			myMen.set(PRIMARY, null);
		}
		if (myMen.get(1) != null) {
			Moroz morozMan = myMen.get(SECONDARY);
			morozMan.selectStreetLocation(null);
			morozMan.onExit.remove(onManExit);
			if (!morozMan.isDisposed()) {
				morozMan.dispose();
			}
			myMen.set(SECONDARY, null);
		}
		myTimer.changeEvent.remove(tick);
		if (myTimer.isRunning()) {
			myTimer.stop();
		}
		// After dispose the timer is null, so setEnabled must not be called again.
		myTimer = null;
	}

	public void setEnabled(boolean v) {
		if (myIsEnabled == v) return;
		myIsEnabled = v;
		if (!myIsEnabled) {
			if (myTimer.isRunning()) {
				myTimer.stop();
			}
			return;
		}
		LocationInfo info = myHost.getWelriVex().getContext().getLocation().getInfo();
		myPrimaryName = "claus";
		mySecondaryName = null;
		if (info.isCis()) {
			myPrimaryName = "moroz";
			mySecondaryName = "claus";
		}
		spawn(PRIMARY);
		if (mySecondaryName != null) {
			if (myMen.get(SECONDARY) == null) {
				scheduleSecondarySpawn();
			}
		}
	}

	public void spawn(int index) {
		Moroz man = myMen.get(index);
		// Reuses a walker already in the slot, so a repeated spawn sends the same one onto a new
		// street.
		if (man == null) {
			man = createMan(index);
			myMen.set(index, man);
		}
		enterRandomly(index, man);
	}
}
