// Stand-in for the DragonBones runtime's bone (an outside skeletal-animation engine that no
// registry serves): a named container in the armature's display, built from the bone's node in the
// actors' sprite tree where the tree has one (an image node shows in it: the dog's and cat's bones,
// tinted whole). The parts that the town bodies dress it with (coat, hair, umbrella...) are built by
// name from that node's children, tinted with their colour; a part that the tree lacks is a plain
// named container.
// Written in Java so that Kotlin callers may use both bone.isVisible and bone.setVisible(v).
package dragonBones;

import app.device.FbDisplayObject;
import app.device.MpFbDisplayObjectHolder;
import dragonBones.geom.Transform;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SpriteTree;

public class Bone {
    public final String name;
    public final Transform origin = new Transform();
    private final SpriteTree spriteTree;
    private final DisplayObjectContainer display;

    public Bone(String name) {
        this(name, null, null);
    }

    /** A bone whose display is built from its node (without the node's children, the parts). */
    public Bone(String name, SpriteTree spriteTree, FbDisplayObject node) {
        this.name = name;
        this.spriteTree = spriteTree;
        DisplayObject built = node != null ? spriteTree.createDisplayObject(node) : null;
        display = built instanceof DisplayObjectContainer ? (DisplayObjectContainer) built : new DisplayObjectContainer();
        if (built != null && built != display) display.addChild(built);
        if (node != null) display.data = new MpFbDisplayObjectHolder(node);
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

    /** The part's node among the bone node's children, or null. */
    public FbDisplayObject getFbChildByName(String name) {
        return display.data instanceof MpFbDisplayObjectHolder ? ((MpFbDisplayObjectHolder) display.data).findChildByKey(name) : null;
    }

    public DisplayObject addDob(String name) {
        return addDob(null, name);
    }

    public DisplayObject addDob(DisplayObjectContainer parent, String name) {
        return add(parent, name, false);
    }

    /** Builds the part from the parent's node (whole, or shallow: without its children, keeping its node). */
    private DisplayObject add(DisplayObjectContainer parent, String name, boolean shallow) {
        DisplayObjectContainer target = parent != null ? parent : display;
        if (target.data instanceof MpFbDisplayObjectHolder) {
            DisplayObject dob = shallow ? spriteTree.addChildWithDataByKey(target, name) : spriteTree.addChildByKey(target, name);
            if (dob != null) return dob;
        }
        DisplayObjectContainer dob = new DisplayObjectContainer();
        dob.name = name;
        target.addChild(dob);
        return dob;
    }

    public DisplayObject addDobOrNull(String name) {
        return addDob(null, name);
    }

    public DisplayObject addShallowDob(String name) {
        return add(null, name, true);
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
