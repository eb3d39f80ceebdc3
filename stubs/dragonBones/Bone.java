// Stand-in for the DragonBones runtime's bone (an outside skeletal-animation engine that no
// registry serves): a named container in the armature's display. The parts that the town bodies
// dress it with (coat, hair, shoes...) are added as plain named containers, tinted with their
// colour; the real art comes from the engine's sprite sheets, which this stand-in does not draw.
// Written in Java so that Kotlin callers may use both bone.isVisible and bone.setVisible(v).
package dragonBones;

import dragonBones.geom.Transform;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class Bone {
    public final String name;
    public final Transform origin = new Transform();
    private final DisplayObjectContainer display = new DisplayObjectContainer();

    public Bone(String name) {
        this.name = name;
        display.name = name;
    }

    public DisplayObject getDisplay() {
        return display;
    }

    public boolean isVisible() {
        return display.isVisible();
    }

    public void setVisible(boolean value) {
        display.setVisible(value);
    }

    public DisplayObject getFbChildByName(String name) {
        return display.getChildByNameOrNull(name);
    }

    public DisplayObject addDob(String name) {
        return addDob(null, name);
    }

    public DisplayObject addDob(DisplayObjectContainer parent, String name) {
        DisplayObjectContainer dob = new DisplayObjectContainer();
        dob.name = name;
        (parent != null ? parent : display).addChild(dob);
        return dob;
    }

    public DisplayObject addDobOrNull(String name) {
        return addDob(null, name);
    }

    public DisplayObject addShallowDob(String name) {
        return addDob(null, name);
    }

    public DisplayObject addWithColor(String name, int color) {
        return addWithColor(null, name, color);
    }

    public DisplayObject addWithColor(DisplayObjectContainer parent, String name, int color) {
        DisplayObject dob = addDob(parent, name);
        dob.setColorLight(color);
        return dob;
    }

    public DisplayObject addWithLight(String name, int color) {
        return addWithLight(null, name, color);
    }

    public DisplayObject addWithLight(DisplayObjectContainer parent, String name, int color) {
        return addWithColor(parent, name, color);
    }
}
