/*
 * A landscape part that hosts a Clock on its container and tints the clock for the current light.
 * doAttach gives the container a hit rect if it lacks one, creates the Clock, copies the part's
 * play state into it and updates it. Context changes run a full update when the change is initial
 * or the landscape changed, and otherwise only relight when the light changed. Play changes go to
 * the clock, and detaching disposes it.
 */
package yo.lib.gl.town.clock;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.color.ColorMatrixUtil;

import yo.lib.mp.gl.landscape.core.LandscapePart;

import landscape.LandscapeContextDelta;

import geom.HitRectFactory;

public class ClockPart extends LandscapePart {
   private Clock myClock;
   /**
    * Both matrices are allocated once and refilled in place by updateColorTransform for this
    * part's distance.
    */
   private final float[] colorTransform = ColorMatrixUtil.identityMatrix();
   private final float[] lightTransform = ColorMatrixUtil.identityMatrix();

   public ClockPart(String name, float distance) {
      super(name);
      this.setDistance(distance);
   }

   private void update() {
      this.myClock.update();
      this.updateLight();
   }

   private void updateLight() {
      boolean isNight = this.context.isNight();
      DisplayObjectContainer partsContainer = this.getContainer();
      this.context.updateColorTransform(colorTransform, this.getDistance());
      this.context.updateColorTransform(lightTransform, this.getDistance(), "light");
      DisplayObject face = partsContainer.getChildByNameOrNull("face");
      DisplayObject hour_handle = partsContainer.getChildByNameOrNull("hour_handle");
      DisplayObject minute_handle = partsContainer.getChildByNameOrNull("minute_handle");
      // At night only the face uses the "light" matrix; the handles always use the normal one.
      face.setColorTransform(isNight ? lightTransform : colorTransform);
      hour_handle.setColorTransform(colorTransform);
      minute_handle.setColorTransform(colorTransform);
   }

   protected void doAttach() {
      DisplayObjectContainer c = this.getContainer();
      // An existing hit rect is kept; one is created only when missing.
      if (c.getHitRect() == null) {
         c.setHitRect(HitRectFactory.INSTANCE.createHitRect(c));
      }

      this.myClock = new Clock(this.landscape, c);
      // A new Clock starts with play off, so the part's current play state must be pushed in.
      this.myClock.setPlay(this.isPlay());
      this.update();
   }

   protected void doLandscapeContextChange(LandscapeContextDelta delta) {
      // The full update covers both the first context and a landscape swap; otherwise only a light
      // change needs work.
      if (!delta.getLandscapeChanged() && !delta.getInitial()) {
         if (delta.getLightChanged()) {
            this.updateLight();
         }

      } else {
         this.update();
      }
   }

   protected void doDetach() {
      // The reference is kept after dispose; the next doAttach replaces it with a new Clock.
      this.myClock.dispose();
   }

   protected void doPlay(boolean play) {
      this.myClock.setPlay(play);
   }
}
