/*
 * Runs a car along its street. On start it hooks the car's state-change and POI-stop events, may
 * assign a random point of interest from the car's lane, and starts the car. A POI stop draws a
 * stop duration from POI_STOP_RANGE, and doTick counts it down. When the countdown runs out, a new
 * POI or none is set and the car restarts. A state-change event with state 2 cancels the script.
 */
package yo.lib.gl.town.car;

import app.render.Vector2;

import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent;

public class ClassicCarStreetRideScript extends CarScript {
   private static final Vector2 POI_STOP_RANGE = new Vector2(2000.0F, 10000.0F);
   /**
    * Remaining stop time; -1 is the sentinel for no pending stop.
    */
   private float myStopFinishMs = -1.0F;
   private EventListener onPoiStop = new EventListener<Event>() {
      public void onEvent(Event event) {
         ClassicCarStreetRideScript.this.myStopFinishMs = ClassicCarStreetRideScript.POI_STOP_RANGE.random();
      }
   };
   private EventListener onStateChange;

   public ClassicCarStreetRideScript(Car car) {
      super(car);
      this.onStateChange = (e) -> {
         if (((VehicleStateChangeEvent)e).getState() == 2) {
            this.cancel();
         }

      };
   }

   private void handleStopFinish() {
      StreetLocation poi = this.randomisePoi();
      // Unlike doStart, this passes the result even when it is null.
      this.myCar.setPoi(poi);
      this.myCar.start();
   }

   private StreetLocation randomisePoi() {
      // About 80 percent of calls return null, so the car drives without a POI; the rest pick one
      // uniformly.
      if (Math.random() < 0.8) {
         return null;
      } else {
         List<? extends StreetLocation> poiList = this.myCar.lane.pois;
         if (poiList == null) {
            return null;
         } else {
            // Math.random() is below 1, so the truncated index stays under the size; e.g. size 5
            // and 0.73 give index 3.
            int i = (int)(Math.random() * (double)poiList.size());
            return (StreetLocation)poiList.get(i);
         }
      }
   }

   protected void doFinish() {
      this.myCar.onStateChange.remove(this.onStateChange);
      this.myCar.onPoiStop.removeListener(this.onPoiStop);
      // Cleared only after both removals, which still need the car.
      this.myCar = null;
   }

   protected void doStart() {
      this.myCar.onStateChange.add(this.onStateChange);
      this.myCar.onPoiStop.addListener(this.onPoiStop);
      StreetLocation poi = this.randomisePoi();
      if (poi != null) {
         this.myCar.setPoi(poi);
      }

      this.myCar.start();
   }

   protected void doTick(long dt) {
      // -1 means no stop is pending
      if (!(this.myStopFinishMs == -1.0F)) {
         this.myStopFinishMs -= (float)dt;
         if (!(this.myStopFinishMs >= 0.0F)) {
            // Reset to the sentinel before restarting, so later ticks do nothing until the next
            // POI stop; e.g. 10 left and dt 16 gives -6, which ends the stop.
            this.myStopFinishMs = -1.0F;
            this.handleStopFinish();
         }
      }
   }
}
