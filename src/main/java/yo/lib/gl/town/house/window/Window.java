/*
 * Shows one named window of a house in two forms: night parts when the room light is on, and a day
 * part when it is off. It also lets the player tap the window to toggle that light. attach() finds
 * the night front, night back and day children by name under the house's "windows_night" and
 * "windows_day" containers and subscribes to the room light's switch signal. It then calls
 * reflectRoomLight(), which sets visibility and calls doUpdateLight(), which in turn turns tap
 * handling on or off. An optional WindowBox is sized over the night back child; set it with
 * setBox() before attach() so it gets added.
 */
package yo.lib.gl.town.house.window;

import app.sound.SoundHandle;

import log.Logger;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.TapListener;
import rs.lib.mp.pixi.DisplayEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Point3;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class Window extends RoomChild {
	private WindowBox myBox;
	private String myName;
	/**
	 * Kept as a field so that detach() and dispose() can remove the same listener instance from
	 * onSwitch.
	 */
	private EventListener<Event> onRoomLightSwitch = event -> {
		reflectRoomLight();
	};
	private DisplayObjectContainer myNightFrontMc;

	/**
	 * The "back" child of "windows_night", or "windows_night" itself when there is none; the night
	 * back child and the box both live in it.
	 */
	private DisplayObjectContainer myNightHostBackMc;

	// night back
	private DisplayObjectContainer myNightBackMc;

	private DisplayObjectContainer myDayMc;

	private boolean myIsTouchListened = false;
	private Point3 myTempPoint = new Point3();
	private TapListener myDayTapListener = new TapListener();
	private TapListener myNightFrontTapListener = new TapListener();
	private TapListener myNightBackTapListener = new TapListener();

	private static String lightSwitchSoundName = "light_switch_1";

	public Window(Room room, String name) {
		super(room);
		myName = name;
	}

	@Override
	public void dispose() {
		room.light.onSwitch.remove(onRoomLightSwitch);

		if (myBox != null) {
			myBox.dispose();
			myBox = null;
		}
	}

	@Override
	protected void doPlay(boolean value) {
		if (myBox != null) {
			myBox.setPlay(value);
		}
	}

	@Override
	protected void doUpdateLight() {
		// myNightBackMc is used here without a null check, so the house is expected to contain a
		// back child named myName.
		if (room.light.on) {
			if (myNightFrontMc != null) myNightFrontMc.setColorTransform(airCt);
			myNightBackMc.setColorTransform(airCt);
			if (myBox != null) myBox.setColorTransform(airCt);
		} else {
			if (myDayMc != null) myDayMc.setColorTransform(ct);
		}
		// Taps are enabled only while house luminance is at most 0.7; at 0.8 any attached tap
		// listeners are detached.
		setTouchListener(room.getHouse().getLuminance() <= 0.7f);
	}

	private void makeTapSound(boolean flag) {
		LandscapeView landscapeView = room.getHouse().getLandscapeView();
		SoundHandle sound = landscapeView.getContext().getSoundHandle();
		if (sound == null) return;
		String soundName = lightSwitchSoundName;
		Point3 tempPoint = myTempPoint;
		tempPoint.x = 0;
		// Measures from the night back child's local origin, mapped to global and then into the
		// landscape's local space.
		tempPoint = myNightBackMc.localToGlobal(tempPoint);
		DisplayObject dob = landscapeView.getDob();
		tempPoint = dob.globalToLocal(tempPoint);
		// stereo pan from the window's horizontal position, in -1..1
		float xScreen = tempPoint.x;
		float q = xScreen / (float)landscapeView.getLandWidth();
		// Maps x from 0..landWidth onto -1..1; with landWidth 1000, x=250 gives q=0.25 and pan
		// -0.5, and x=500 gives pan 0.
		float pan = (float)2.0 * q - 1.0f;
		String fullName = "yolib/" + soundName;
		sound.play(fullName, 0.1f, pan, 0);
	}

	private TapListener.TapHandler onContentTap = new TapListener.TapHandler() {

		@Override
		public void handle(DisplayEvent event) {
			// The tap asks for the opposite of the current light state; if the box handles the
			// tap, no sound plays and the light is left unchanged.
			boolean value = !room.light.on;
			if (myBox != null) {
				boolean processed = myBox.handleWindowTap(value);
				if (processed) return;
			}
			makeTapSound(value);
			room.light.setSelected(value);
		}
	};

	private void setTouchListener(boolean enable) {
		// Returns early when the state is unchanged, so a listener is never attached twice.
		if (myIsTouchListened == enable) return;
		myIsTouchListened = enable;
		if (myNightFrontMc != null) myNightFrontMc.setInteractive(enable);
		myNightBackMc.setInteractive(enable);
		if (myDayMc != null) myDayMc.setInteractive(enable);
	
		if (enable) {
			if (myNightFrontMc != null) {
				myNightFrontTapListener.attach(myNightFrontMc, onContentTap);
			}
			myNightBackTapListener.attach(myNightBackMc, onContentTap);
			if (myDayMc != null) {
				myDayTapListener.attach(myDayMc, onContentTap);
			}
			
		} else {
			if (myNightFrontMc != null) {
				myNightFrontTapListener.detach();
			}
			myNightBackTapListener.detach();
			myDayTapListener.detach();
		}
	}

	/**
	 * Shows the night parts and box when the light is on and the day part when it is off, then
	 * applies color and tap state.
	 */
	public void reflectRoomLight() {
		// night
		if (myNightFrontMc != null) {
			myNightFrontMc.setVisible(room.light.on);
		}	
		myNightBackMc.setVisible(room.light.on);	
		if (myBox != null) {
			myBox.setVisible(room.light.on);
		}
		
		// day
		if (myDayMc != null) {
			myDayMc.setVisible(!room.light.on);
		}
		
		doUpdateLight();
	}

	@Override
	public void attach() {
		DisplayObjectContainer windowsNightMc = (DisplayObjectContainer)getHouse().getMc().getChildByNameOrNull("windows_night");
		if (windowsNightMc == null) {
			Logger.error("windowsNight is null");
			return;
		}
		DisplayObjectContainer nightFront = (DisplayObjectContainer)windowsNightMc.getChildByNameOrNull("front");
		if (nightFront != null) {
			myNightFrontMc = (DisplayObjectContainer)nightFront.getChildByNameOrNull(myName);
		}
		
		DisplayObjectContainer nightHost = (DisplayObjectContainer)windowsNightMc.getChildByNameOrNull("back");
		myNightHostBackMc = nightHost;
		// Falls back to the night container when there is no "back" child.
		if (myNightHostBackMc == null) {
			// no "back" node, use the night container itself
			myNightHostBackMc = windowsNightMc;
		}
		 
		myNightBackMc = (DisplayObjectContainer)myNightHostBackMc.getChildByNameOrNull(myName);
		DisplayObjectContainer windowsDayMc = (DisplayObjectContainer)getHouse().getMc().getChildByNameOrNull("windows_day");
		if (windowsDayMc != null) {
			myDayMc = (DisplayObjectContainer)windowsDayMc.getChildByNameOrNull(myName);
		}
		
		if (myBox != null) {
			// The box sits in the same host as the night back child, at its position and size.
			myNightHostBackMc.addChild(myBox);
			myBox.setX(myNightBackMc.getX());
			myBox.setY(myNightBackMc.getY());
			DisplayUtil displayUtil = DisplayUtil.INSTANCE;
			myBox.setSize(displayUtil.getWidthOf(myNightBackMc), displayUtil.getHeightOf(myNightBackMc));
			myBox.setVisible(room.light.on);
			myBox.setPlay(isPlay);
			myBox.attach();
		}
		
		room.light.onSwitch.add(onRoomLightSwitch);
		reflectRoomLight();
	}

	@Override
	public void detach() {
		room.light.onSwitch.remove(onRoomLightSwitch);
		if (myBox != null) {
			// Uses the same host container that attach() added the box to.
			myNightHostBackMc.removeChild(myBox);
			myBox.detach();
		}
		setTouchListener(false);
	}

	public void setBox(WindowBox box) {
		// A replaced box is stopped and removed but not disposed; the new box is added only on the
		// next attach().
		if (myBox != null) {
			myBox.setPlay(false);
			myNightHostBackMc.removeChild(myBox);
		}
		myBox = box;
	}
}
