/*
 * Rotates one display object to show the hours, minutes or seconds of the Moment's local time.
 * DEGREES_IN_TYPE gives the degrees per unit: 30 per hour, 6 per minute or second. At construction
 * and on every Moment change, the handle snaps via instantMotion. For live updates, liveSecond
 * either snaps or starts a ticker-driven motion. The motion sweeps for 200 ms from the previous
 * unit to the new one, then wobbles for 400 ms with a fading amplitude and removes its own tick
 * listener. myIsMotionRunning tracks whether that listener is registered.
 */
package yo.lib.gl.town.clock;

import app.time.DateTimeUtil;
import app.util3.Utils;

import log.Logger;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;

public class ClockHandle {
   public static final String TYPE_HOUR = "hours";
   public static final String TYPE_MINUTE = "minutes";
   public static final String TYPE_SECOND = "seconds";
   /**
    * The constructor's type must be one of these keys, because rotation lookups unbox the mapped
    * value.
    */
   private static final Map<String, Integer> DEGREES_IN_TYPE;
   private static final int MOTION_PERIOD = 200;
   private static final int MOTION_EASING_TIME = 400;
   private static final int MOTION_EASING_AMP = 2;
   private static final int MOTION_EASING_ITERATIONS = 4;
   private Clock myHost;
   private String myType;
   private DisplayObject myDob;
   private long myMotionStart;
   private float myLastValue;
   private boolean myIsMotionRunning;
   private EventListener tick;
   private EventListener onMomentChange;

   public ClockHandle(Clock clock, String type, DisplayObject dob) {
      this.tick = new EventListener<Event>() {
         public void onEvent(Event event) {
            long now = System.currentTimeMillis();
            long dt = now - ClockHandle.this.myMotionStart;
            double rotation;
            float rotationF;
            // The wobble phase starts after the 200 ms sweep; dt is rebased so f runs from 0 to 1
            // over the 400 ms easing time.
            if (dt > 200L) {
               // easing wobble after the handle has reached its new position
               dt -= 200L;
               rotation = ClockHandle.this.myLastValue * (Integer)ClockHandle.DEGREES_IN_TYPE.get(ClockHandle.this.myType);
               float f = (float)dt / 400.0F;
               // The phase of f·4π gives two full sine cycles, with an amplitude of 2 degrees
               // times (1 - f); e.g. f 0.125 adds sin(π/2)·0.875·2 = 1.75 degrees.
               rotation += Math.sin((double)f * Math.PI * 4.0) * (double)(1.0F - f) * 2.0;
               rotationF = (float)rotation;
               ClockHandle.this.myDob.setRotation((float)((double)rotationF * Math.PI / 180.0));
               // The last frame unregisters the tick listener, so the ticker stops calling it.
               if (dt >= 400L) {
                  ClockHandle.this.myIsMotionRunning = false;
                  ClockHandle.this.myHost.getTicker().tickEvent.removeListener(ClockHandle.this.tick);
                  return;
               }
            } else {
               // The sweep assumes the target is exactly one unit past the previous one; e.g.
               // minute 15 at dt 100 gives 14·6 + 6·0.5 = 87 degrees.
               rotationF = (ClockHandle.this.myLastValue - 1.0F) * (Integer)ClockHandle.DEGREES_IN_TYPE.get(ClockHandle.this.myType) + (Integer)ClockHandle.DEGREES_IN_TYPE.get(ClockHandle.this.myType) * ((float)dt / 200.0F);
               ClockHandle.this.myDob.setRotation((float)((double)rotationF * Math.PI / 180.0));
            }

         }
      };
      this.onMomentChange = new EventListener<Event>() {
         public void onEvent(Event event) {
            long now = ClockHandle.this.myHost.getMoment().getCurrentLocalTime();
            ClockHandle.this.instantMotion(now);
         }
      };
      // NaN means no value has been shown yet, so the first instantMotion always sets a rotation.
      this.myLastValue = Float.NaN;
      this.myIsMotionRunning = false;
      this.myHost = clock;
      this.myType = type;
      this.myDob = dob;
      clock.getMoment().changeEvent.addListener(this.onMomentChange);
      this.instantMotion(this.myHost.getMoment().getCurrentLocalTime());
   }

   private float getRealValue(long millis) {
      if (Utils.equalsNullSafe(this.myType, "hours")) {
         // Hours stay fractional so the hour hand creeps between hours; minutes and seconds are
         // truncated to whole units. An unknown type yields 0.
         return DateTimeUtil.getFractionalHours(millis);
      } else if (Utils.equalsNullSafe(this.myType, "minutes")) {
         // The truncation means the value changes only once per minute, which is what triggers a
         // motion.
         return (float)((int)DateTimeUtil.getFractionalMinutes(millis));
      } else {
         return Utils.equalsNullSafe(this.myType, "seconds") ? (float)((int)DateTimeUtil.getFractionalSeconds(millis)) : 0.0F;
      }
   }

   private void instantMotion(long millis) {
      float value = this.getRealValue(millis);
      // An unchanged value skips setRotation; NaN never compares equal, so the first call falls
      // through.
      if (!Float.isNaN(this.myLastValue) && value == this.myLastValue) {
      } else {
         this.myLastValue = value;
         float rotation = value * (float)(Integer)DEGREES_IN_TYPE.get(this.myType);
         // Degrees are converted to radians; e.g. an hour value of 2.5 gives 75 degrees.
         this.myDob.setRotation((float)((double)rotation * Math.PI / 180.0));
      }
   }

   private void startMotion() {
      if (this.myIsMotionRunning) {
         // A warning is logged instead of adding the tick listener a second time.
         Logger.warn("ClockHandle.startMotion(), alread running");
      } else {
         this.myIsMotionRunning = true;
         this.myMotionStart = System.currentTimeMillis();
         this.myHost.getTicker().tickEvent.addListener(this.tick);
      }
   }

   public void dispose() {
      this.myHost.getMoment().changeEvent.removeListener(this.onMomentChange);
      if (this.myIsMotionRunning) {
         this.myIsMotionRunning = false;
         this.myHost.getTicker().tickEvent.removeListener(this.tick);
      }

      this.myDob = null;
   }

   public void liveSecond(long millis) {
      // A running motion is cut short: its listener is removed and the handle snaps to the new
      // time.
      if (this.myIsMotionRunning) {
         this.myIsMotionRunning = false;
         this.myHost.getTicker().tickEvent.removeListener(this.tick);
         this.instantMotion(millis);
      } else if (this.myType == "hours") {
         this.instantMotion(millis);
      } else {
         float value = this.getRealValue(millis);
         if (!Float.isNaN(this.myLastValue) && value == this.myLastValue) {
         } else {
            // The new value is stored before startMotion because the tick listener reads
            // myLastValue as its target.
            this.myLastValue = value;
            this.startMotion();
         }
      }
   }

   static {
      DEGREES_IN_TYPE = new HashMap<String, Integer>() {
         {
            this.put("minutes", 6);
            this.put("hours", 30);
            this.put("seconds", 6);
         }
      };
   }
}
