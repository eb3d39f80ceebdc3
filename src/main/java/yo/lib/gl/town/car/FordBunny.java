/*
 * A Car variant that shows three eggs inside its "body" child and binds them to eggs 8 to 10 of
 * the PelsaLix model. When the car is added to the stage, the eggs are shown only if they are not
 * yet found. A tap marks all three eggs as found and hides them. randomise gives each egg a random
 * colour layer and spot colour.
 */
package yo.lib.gl.town.car;

import random.RandomUtils;

import rs.lib.mp.pixi.DisplayEvent;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.town.street.WelriVex;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public class FordBunny extends Car {
   private static final int[] EGG_DARK_COLORS = new int[]{5151430, 5666019, 10447780, 7583082, 5478479, 16745576, 12277586, 13275060};
   private static final int YELLOW = 14664192;
   private final Egg[] myEggs;

   public FordBunny(WelriVex town) {
      super(town, "FordBunnySymbol");
      this.setVectorIdentityWidth(140.0F);
      this.setWheelRadius(14.1F);
      this.addHeadlight(61.0F, -35.0F);
      this.color1 = RandomUtils.pickRandom(CarColor.CUTE);
      this.tapSoundNames = new String[]{"entertainer-01", "entertainer-02", "entertainer-03"};
      PelsaLixModel pelsaLixModel = this.context.getPelsaLixModel();
      // The three model eggs pair by index with the display children egg1 to egg3.
      this.myEggs = new Egg[]{pelsaLixModel.getEgg(8), pelsaLixModel.getEgg(9), pelsaLixModel.getEgg(10)};
   }

   private void setEggsVisible(boolean flag) {
      for(int i = 0; i < 3; ++i) {
         // Child names are 1-based, so index 0 maps to "egg1"; the count of 3 matches myEggs.
         DisplayObjectContainer eggContainer = (DisplayObjectContainer)((DisplayObjectContainer)this.getContainer().getChildByNameOrNull("body")).getChildByNameOrNull("egg" + (i + 1));
         eggContainer.setVisible(flag);
      }

   }

   protected void doStageAdded() {
      super.doStageAdded();
      // Only the first egg is checked; doTap always marks all three together, so they stay in
      // step.
      this.setEggsVisible(!this.myEggs[0].isFound());
   }

   protected void doTap(DisplayEvent e) {
      super.doTap(e);

      for(int i = 0; i < this.myEggs.length; ++i) {
         this.myEggs[i].setFound(true);
      }

      this.setEggsVisible(false);
   }

   public void randomise() {
      super.randomise();

      for(int i = 0; i < 3; ++i) {
         int lightColor = 15658734;
         int color = RandomUtils.pickRandom(EGG_DARK_COLORS);
         // There is an independent 10 percent chance of replacing the picked colour with the
         // YELLOW value.
         if (Math.random() < 0.1) {
            color = 14664192;
         }

         // A separate 10 percent roll moves the chosen colour to the spots and puts 16777215 on
         // the colour layer; e.g. a pick of 5151430 gives spots 5151430.
         if (Math.random() < 0.1) {
            lightColor = color;
            color = 16777215;
         }

         DisplayObjectContainer eggContainer = (DisplayObjectContainer)((DisplayObjectContainer)this.getContainer().getChildByNameOrNull("body")).getChildByNameOrNull("egg" + (i + 1));
         DisplayObject colorLayer = eggContainer.getChildByNameOrNull("colorLayer");
         colorLayer.setColorLight(color);
         DisplayObject dots = eggContainer.getChildByNameOrNull("spots");
         dots.setColor(lightColor);
      }

   }
}
