package yo.lib.gl.town.carriage;

import random.RandomUtils;

import app.util2.TextUtils2;

import rs.lib.mp.pixi.DisplayEvent;

import yo.lib.gl.town.car.CarColor;
import yo.lib.gl.town.car.CarSound;
import yo.lib.gl.town.street.WelriVex;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A street vehicle with a random CUTE colour and cute honk sounds. When added to the stage, its
 * wheels start at random angles. A tap counts up and plays a random "baby-" sound, and it moves
 * only while its state is 0.
 */
public class Carriage extends StreetVehicle {
   private int myTapCount = 0;

   public Carriage(WelriVex town) {
      super(town, "CarriageSymbol", 0.35F);
      this.setVectorIdentityWidth(85.0F);
      this.setWheelRadius(11.975F);
      this.color1 = RandomUtils.pickRandom(CarColor.CUTE);
      this.honkSoundNames = CarSound.CUTE;
   }

   /**
    * The body is empty and calls no superclass version, so nothing runs at this stage.
    */
   protected void doStageAddedBeforeLight() {
   }

   protected void doStageAdded() {
      super.doStageAdded();
      // The random 0 to 360 degree angle is converted to radians for setRotation.
      this.wheel1.setRotation((float)(Math.random() * 360.0 * Math.PI / 180.0));
      this.wheel2.setRotation((float)(Math.random() * 360.0 * Math.PI / 180.0));
   }

   public void randomise() {
      super.randomise();
   }

   protected void doTap(DisplayEvent e) {
      super.doTap(e);
      ++this.myTapCount;
   }

   protected void doTapSound() {
      // The number from randomInt(1, 10) is formatted by TextUtils2.twoDigits into the sound name.
      this.startSound("baby-" + TextUtils2.twoDigits(RandomUtils.randomInt(1, 10)), 1.0F);
   }

   public void tick(long delta) {
      super.tick(delta);
      // super.tick runs every frame, but motion advances only in state 0.
      if (this.getState() == 0) {
         this.tickMotion(delta);
      }

   }

   public void doDispose() {
      super.doDispose();
   }
}
