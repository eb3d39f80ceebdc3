/*
 * Computes Bounds for a list of display objects within a Frame, given a result Bounds object.
 */
package app.graphics;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;

public interface Transformer
{
    Bounds transform(ArrayList<DisplayObject> children, Frame frame, Bounds result);
}
