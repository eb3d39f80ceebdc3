/*
 * Drives a town clock's hour and minute handles from the landscape's Moment. Two ClockHandle
 * objects are bound to the container's "hour_handle" and "minute_handle" children. Live mode is on
 * only while the moment is live and play is on; a 1000 ms DelayTimer then feeds reflectLiveTime.
 * That method forwards to the handles only when the whole-minute count changes. Tapping the
 * container dispatches "openAlarmClock" unless the context mode is 4, and dispose unhooks the
 * listeners, handles, timer and sound controller.
 */
package yo.lib.gl.town.clock;

import app.core2.Config;
import app.time.DelayTimer;
import app.time.FrameTicker;

import java.util.ArrayList;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.display.TapListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayEvent;
import rs.lib.mp.time.Moment;

import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeEvent;
import yo.lib.sound.town.TownClockSoundController;

import landscape.LandscapeContext;

public class Clock {
   /**
    * Whole minutes last sent to the handles; it starts at 0 and keeps its value across live-mode
    * switches.
    */
   private long myLastLiveMinuteCount;
   private Landscape myLandscape;
   private FrameTicker myTicker;
   private Moment myMoment;
   private EventListener onLiveSecond;
   private EventListener onMomentChange = (e) -> {
      this.validateLiveMode();
   };
   private DisplayObjectContainer myContainer;
   private ArrayList<ClockHandle> myHandles = new ArrayList();
   private boolean myIsPlay = false;
   private boolean myIsLiveMode = false;
   private DelayTimer myLiveTimer;
   private TapListener.TapHandler onTap;
   private TapListener myTapListener = new TapListener();
   private TownClockSoundController mySoundController;

   public Clock(Landscape landscape, DisplayObjectContainer c) {
      this.onLiveSecond = (e) -> {
         this.reflectLiveTime(this.getMoment().getCurrentLocalTime());
      };
      this.onTap = new TapListener.TapHandler() {
         @Override
         public void handle(DisplayEvent event) {
         // In context mode 4, taps are ignored.
         if (Clock.this.myLandscape.getContext().getMode() != 4) {
            Clock.this.myLandscape.eventSignal.dispatch(new LandscapeEvent("openAlarmClock"));
         }
         }
      };
      this.myLandscape = landscape;
      LandscapeContext context = landscape.getContext();
      this.myTicker = context.getTicker();
      this.myMoment = context.getMoment();
      this.myContainer = c;
      this.myLiveTimer = new DelayTimer(1000L);
      this.myMoment.changeEvent.addListener(this.onMomentChange);
      this.mySoundController = new TownClockSoundController(context.getSoundManager(), context);
      this.myHandles.add(new ClockHandle(this, "hours", c.getChildByNameOrNull("hour_handle")));
      this.myHandles.add(new ClockHandle(this, "minutes", c.getChildByNameOrNull("minute_handle")));
      boolean debug = Config.debugMode;
      this.myContainer.setInteractive(true);
      this.myTapListener.attach(this.myContainer, this.onTap);
      // myIsPlay is still false here, so this call is a no-op; live mode begins only after
      // setPlay(true).
      this.validateLiveMode();
   }

   private void reflectLiveTime(long millis) {
      // Truncating division gives the minute count; e.g. 125000 ms gives 2, so further seconds in
      // that minute are skipped below.
      long minute = (long)((double)millis / 60000.0);
      if (this.myLastLiveMinuteCount == minute) {
      } else {
         this.myLastLiveMinuteCount = minute;
         int n = this.myHandles.size();

         for(int i = 0; i < n; ++i) {
            ((ClockHandle)this.myHandles.get(i)).liveSecond(millis);
         }

      }
   }

   private void validateLiveMode() {
      boolean liveMode = this.myMoment.isLive() && this.myIsPlay;
      // The early return on an unchanged mode keeps onLiveSecond from being added twice or removed
      // when it is absent.
      if (this.myIsLiveMode == liveMode) {
      } else {
         this.myIsLiveMode = liveMode;
         this.myLiveTimer.setRunning(liveMode);
         if (liveMode) {
            this.myLiveTimer.changeEvent.addListener(this.onLiveSecond);
            // Syncs the handles at once instead of waiting for the first timer tick; it does
            // nothing if the minute equals the last one sent.
            this.reflectLiveTime(this.getMoment().getCurrentLocalTime());
         } else {
            this.myLiveTimer.changeEvent.removeListener(this.onLiveSecond);
         }

      }
   }

   public void dispose() {
      this.myTapListener.detach();
      this.myMoment.changeEvent.removeListener(this.onMomentChange);
      int n = this.myHandles.size();

      for(int i = 0; i < n; ++i) {
         ((ClockHandle)this.myHandles.get(i)).dispose();
      }

      this.myHandles = null;
      // The timer listener is registered only while in live mode, so it is removed only then.
      if (this.myIsLiveMode) {
         this.myLiveTimer.changeEvent.removeListener(this.onLiveSecond);
         this.myLiveTimer.stop();
      }

      this.myLiveTimer = null;
      this.mySoundController.dispose();
      this.mySoundController = null;
   }

   public void setPlay(boolean play) {
      if (this.myIsPlay == play) {
      } else {
         // The sound controller follows play before live mode is recomputed from the new flag.
         this.mySoundController.setPlay(play);
         this.myIsPlay = play;
         this.validateLiveMode();
      }
   }

   public void update() {
      if (this.myIsLiveMode) {
         this.reflectLiveTime(this.getMoment().getCurrentLocalTime());
      }

   }

   public TownClockSoundController getSoundController() {
      return this.mySoundController;
   }

   public FrameTicker getTicker() {
      return this.myTicker;
   }

   public Moment getMoment() {
      return this.myMoment;
   }
}
