/*
 * Builds rooms for one House and fits them with windows. livingRoom is the shared base: a type-1
 * room whose light gets the visited style from the two constants. livingEmpty and livingClassic
 * build on it and add a window only when a place is given; livingClassic also wraps that window in
 * a ClassicWindowBox. atticClassic reuses livingEmpty. Each window is made with its room and added
 * to that same room as a child.
 */
package yo.lib.gl.town.house;

import yo.lib.gl.town.house.window.ClassicWindowBox;
import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

public class RoomFactory {
    /**
     * Passed with VISITED_DELAY_MS_1 to light.setVisitedStyle for every room made by livingRoom.
     */
    public static final float VISITED_CHANCE_1 = .6f;
    public static final long VISITED_DELAY_MS_1 = 1500000L;
    private House myHouse;

    public RoomFactory(House house) {
        myHouse = house;
    }

    public Window addSimpleWindow(Room room, String layout) {
        SimpleWindow window = new SimpleWindow(room, layout);
        room.addChild(window);
        return window;
    }

    public Room livingClassic() {
        return livingClassic(null);
    }

    public Room livingEmpty(String doorPlace) {
        Room room = livingRoom();
        // The room name is set even when doorPlace is null; only the window depends on the null
        // check.
        room.name = doorPlace;
        if (doorPlace != null) {
            SimpleWindow w = new SimpleWindow(room, doorPlace);
            room.addChild(w);
        }
        return room;
    }

    public Room livingRoom() {
        Room room = new Room(myHouse, 1);
        room.light.setVisitedStyle(VISITED_CHANCE_1, VISITED_DELAY_MS_1);
        return room;

    }

    public Room oneWindow(String place, int type) {
        Room room = new Room(myHouse, type);
        room.name = place;
        room.addChild(new SimpleWindow(room, place));
        return room;

    }

    public SimpleWindow windowClassic(Room room, String place) {
        SimpleWindow w = new SimpleWindow(room, place);
        room.addChild(w);
        // The result need not be kept: the ClassicWindowBox constructor registers itself on the
        // window through setBox.
        new ClassicWindowBox(w);
        return w;
    }

    public Room livingClassic(String doorPlace) {
        Room room = livingRoom();
        room.name = doorPlace;
        if (doorPlace != null) {
            windowClassic(room, doorPlace);
        }

        return room;
    }

    public Room atticClassic(String place) {
        // Attic rooms are living rooms with a plain SimpleWindow and no ClassicWindowBox.
        return livingEmpty(place);
    }
}
