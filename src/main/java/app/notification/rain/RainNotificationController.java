/*
 * Decides once a day, in the home location's morning, whether rain, hail or a thunderstorm is
 * likely, and shows an umbrella reminder notification for it. start() and stop() toggle the
 * started flag and the listener subscriptions, and updateControllerState() then arms or tears down
 * a screen-on receiver and an exact alarm. Both triggers lead into startRainCheck(), which
 * enqueues WorkManager jobs. checkForRain() merges current weather with the next day of forecast
 * intervals into a MomentHolder, shows the notification, schedules its removal at noon and records
 * the check time. The last-check timestamp in GeneralOptions and the started, running and testMode
 * flags decide whether a requested check actually runs.
 */
package app.notification.rain;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.core2.Analytics;
import app.core2.Config;
import app.core2.CrashReporter;

import app.util4.AlarmHelper;
import app.util4.NotificationUtils;
import app.util4.PendingIntentKt;

import app.core.AppHost;

import i18n.Strings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.landscape.LaunchIntents;

import log.Logger;
import core.AppHolder;
import app.device.DeviceQuirks;

import rs.lib.mp.RsError;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import alarm.NotificationOptions;

import app.event.Signal;

import app.notify.NotificationTheme;

import app.time.DateTimeUtil;

import app.util2.MiscHelper;
import app.util2.TextUtils2;

import app.widget5.RemoteViewLayouts;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationManagerDelta;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.part.Precipitation;
import yo.notification.rain.CancelNotificationReceiver;
import yo.notification.rain.CheckAlarmReceiver;
import yo.notification.rain.NotificationWorker;
import yo.notification.rain.WeatherUpdateWorker;

public class RainNotificationController {
   private final Context context;
   /**
    * Registered screen-on receiver, or null when none. updateControllerState() treats null as not
    * armed and returns early on it, so the field must be cleared whenever the receiver is
    * unregistered.
    */
   private BroadcastReceiver screenReceiver;
   private boolean debugLogging;
   private LocationManager locationManager;
   /**
    * Fixed home id seen at start(). The home listener compares it with the current one so it can
    * schedule the alarm the first time a home becomes available.
    */
   private String homeId;
   /**
    * Created lazily by getLocation() and then reused, so the forecast listener is attached only
    * once.
    */
   private Location homeLocation;
   /**
    * While set, isRainCheckDue() is always true, isSilenceHours() is false and forecast-change
    * events are ignored. checkForRain() clears it 5 s after a check.
    */
   private boolean testMode;
   /**
    * Set from outside through setRunning(). While it is true, startRainCheck() enqueues nothing.
    */
   private boolean running;
   public Signal<Boolean> rainCheckFinished;
   private Handler handler;
   /**
    * True between start() and stop(). Checks, alarms and the screen receiver are only armed while
    * it is set.
    */
   private boolean started;
   /**
    * When set, isSilenceHours() returns false whatever the hour.
    */
   private boolean silenceDisabled;
   private EventListener forecastListener;
   private EventListener optionsListener;
   private EventListener<Event> homeChangeListener;
   private EventListener<Boolean> tvStatusListener;

   public RainNotificationController(Context context) {
      this.optionsListener = (EventListener<Event>)event -> {
         this.onOptionsChanged(event);
      };
      // Stops the controller when the device turns out to be a TV while it is started. A null
      // status is ignored.
      this.tvStatusListener = new EventListener<Boolean>() {
         @Override
         public void onEvent(Boolean isTv) {
            Logger.infoFormat("RainNotificationController", "onTvStatusChange: %b, started=%b", isTv, started);
            if (isTv == null) return;
            if (isTv && started) stop();
         }
      };
      // Any forecast change of the home location re-runs checkForecastChanged(), so a shown
      // reminder is withdrawn once rain disappears; this is skipped during a test check.
      this.forecastListener = new EventListener() {
         public void onEvent(Object event) {
            Logger.info("RainNotificationController", "onForecastChanged");
            if (!testMode) checkForecastChanged();
         }
      };
      // Reacts only to deltas that touch the home. The first time a fixed home id appears after
      // start(), it is remembered and the daily alarm is scheduled, because
      // updateControllerState() skipped scheduling while there was no home.
      this.homeChangeListener = new EventListener<Event>() {
         @Override
         public void onEvent(Event event) {
            if (!hasHomeLocation()) return;

            LocationManagerDelta delta = (LocationManagerDelta) ((DeltaEvent) event).delta;
            if (!delta.home) return;

            checkForecastChanged();

            LocationManager lm = RainNotificationController.this.locationManager;
            if (homeId == null && lm.getFixedHomeId() != null) {
               homeId = lm.getFixedHomeId();
               rescheduleAutomaticCheck();
            }
         }
      };
      this.locationManager = AppHost.getInstance().getModel().getLocationManager();
      this.rainCheckFinished = new Signal<>();
      this.testMode = false;
      this.silenceDisabled = false;
      // Main-thread handler, used to clear test mode after a delay.
      this.handler = AppHolder.getInstance().getMainHandler();
      this.debugLogging = Config.debugMode;
      this.context = context;
   }

   /**
    * Starts with the full phrase for the first moment, then appends ". " and a one-word type for
    * each other filled slot. A slot holding the same object as the first moment is skipped, so a
    * moment stored both as the overall entry and as the per-type entry is named once. Slot 1 is
    * also skipped when the first and last moments are the same object. Example: a thunderstorm
    * first moment plus a distinct rain moment gives "Thunderstorm expected. Rain".
    */
   private String buildDescription(MomentHolder momentHolder) {
      StringBuilder sb = new StringBuilder();
      MomentWeather first = momentHolder.getFirstMoment();
      sb.append(getForecastText(first));

      for (int i =0 ; i < momentHolder.moments.length; ++i) {
         MomentWeather weather = momentHolder.moments[i];
         if (weather != null && weather != momentHolder.getFirstMoment()) {
            if (i == 1 && momentHolder.getFirstMoment() == momentHolder.getLastMoment()) {
               continue;
            }
            sb.append(". ");
            sb.append(getShortTypeText(weather));
         }
      }

      return sb.toString();
   }

   /**
    * Thunderstorm takes precedence over hail, and hail over plain rain; getShortTypeText() uses
    * the same order.
    */
   private String getForecastText(MomentWeather weather) {
      if (weather.sky.thunderstorm.have()) {
         return Strings.get("Thunderstorm expected");
      } else if (weather.sky.precipitation.isHail()) {
         return Strings.get("Hail expected");
      } else {
         return Strings.get("Rain expected");
      }
   }

   /**
    * Maps the day-period index of a local time: 0 is morning, 1 daytime, 2 evening, and any other
    * value night.
    */
   private String getTimeOfDayText(long moment) {
      int part = MomentHolder.getDayPeriod(moment);
      if (part == 0) {
         return Strings.get("In the morning");
      } else if (part == 1) {
         return Strings.get("During the daytime");
      } else if (part == 2) {
         return Strings.get("In the evening");
      } else {
         return Strings.get("At night");
      }
   }

   private String getShortTypeText(MomentWeather moment) {
      if (moment.sky.thunderstorm.have()) {
         return Strings.get( "Thunderstorm");
      } else if (moment.sky.precipitation.isHail()) {
         return Strings.get( "Hail");
      } else {
         return Strings.get( "Rain");
      }
   }

   /**
    * Only a fixed home counts. Without one, no check is started and no forecast is compared.
    */
   private boolean hasHomeLocation() {
      String homeId = this.locationManager.getFixedHomeId();
      return homeId != null;
   }

   private void onScreenOn() {
      Logger.info("RainNotificationController", "onScreenOn:");
      this.startRainCheck("screenOn");
   }

   /**
    * Single gate for the screen-on and alarm triggers. The very first call ever only stores the
    * current time as the last check and returns, so isRainCheckDue() stays false until the next
    * calendar day. After that, a check is enqueued one second later only when the day's check is
    * still due, the home clock is between 6:00 and 12:00, and no check is running.
    */
   private void startRainCheck(String reason) {
      Logger.infoFormat("RainNotificationController", "onStartRainCheck: %s", reason);
      this.assertNotTv();
      if (!this.started) {
         return;
      } else if (!this.hasHomeLocation()) {
         return;
      } else {
         boolean rainCheckDue = this.isRainCheckDue();
         GeneralOptions options = GeneralOptions.INSTANCE;
         long checkGmt = options.getLastRainCheckGmt();
         if (checkGmt == 0L) {
            options.setLastRainCheckGmt(System.currentTimeMillis());
            return;
         } else if (!rainCheckDue) {
            Logger.debug("RainNotificationController", "onStartRainCheck: rain check already performed today");
         } else if (this.isSilenceHours()) {
            Logger.debug("RainNotificationController", "Rain checks NOT allowed during silence hours");
         } else if (this.running) {
            Logger.debug("RainNotificationController", "onStartRainCheck: already running");
         } else {
            WeatherUpdateWorker.cancel(this.context);
            this.enqueueRainCheck(1000L, reason);
         }
      }
   }

   /**
    * ACTION_SCREEN_ON is delivered only to receivers registered at runtime, so this receiver
    * exists only while the controller is armed.
    */
   private void registerScreenReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.SCREEN_ON");
      this.screenReceiver = new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
            onScreenOn();
         }
      };
      this.context.registerReceiver(this.screenReceiver, filter);
   }

   /**
    * On a TV the exception is only reported, not thrown, so the caller carries on.
    */
   private void assertNotTv() {
      if (DeviceQuirks.isTv) {
         RuntimeException error = new IllegalStateException("Rain notification NOT allowed on TV");
         CrashReporter.Companion.recordException(error);
      }
   }

   /**
    * Both branches compute the target time on the home location's local clock. Only its difference
    * from now is added to the system clock, so the alarm fires at the intended local hour whatever
    * the device time zone is.
    */
   private void scheduleAutomaticCheck() {
      long now = this.getCurrentTime();
      long hour = DateTimeUtil.getHourOfDay(now);
      long time;
      long random;
      // On a day when a check is due and it is before noon: from 9:00 on, the check runs in 10 s.
      // Earlier, it runs at 9:00 plus the random part. Otherwise it is scheduled from 9:00 of the
      // next day.
      if (this.isRainCheckDue() && hour < 12L) {
         if (hour >= 9L) {
            time = now + 10000L;
         } else {
            // The random part spreads the check over 9:00 to 11:00. Example: local 7:30 with r =
            // 0.25 gives 9:00 + 30 min = 9:30, a delay of 2 h, so the alarm is set 2 h after the
            // current system time.
            random = DateTimeUtil.addHours(DateTimeUtil.getStartOfDay(now), 9.0F);
            double r = Math.random();
            time = random + (long)(2.0 * r * 3600000.0);
         }
      } else {
         // A check that is not due, or a time after noon, moves to the next day's window of 9:00
         // to 11:00 local time.
         random = DateTimeUtil.addHours(DateTimeUtil.getStartOfDay(now) + DateTimeUtil.MILLISECONDS_PER_DAY, 9.0F);
         double r = Math.random();
         time = random + (long)(2.0 * r * 3600000.0);
      }

      long delay = time - now;
      long alarmGmt = System.currentTimeMillis() + delay;
      String s = String.format("now=%s, checkAt=%s, alarmGmt=%s", DateTimeUtil.formatDateTime(now), DateTimeUtil.formatDateTime(time), DateTimeUtil.formatDateTime(alarmGmt));
      if (Config.crashReportingEnabled) {
         Logger.infoFormat("RainNotificationController", "scheduleAutomaticCheck: %s", s);
      }

      // Uses the same request code and intent as cancelAutoCheckAlarm(), so a new alarm replaces
      // the previous one instead of adding a second.
      PendingIntent intent = createAutoCheckIntent(this.context);
      AlarmHelper.setExactAlarmAllowWhileIdle(this.context, alarmGmt, intent);
   }

   /**
    * Only a reminder shown before noon gets a removal alarm, which fires at 12:00 home time
    * through CancelNotificationReceiver. After noon nothing is scheduled.
    */
   private void scheduleNotificationCancel() {
      long now = this.getCurrentTime();
      long hour = DateTimeUtil.getHourOfDay(now);
      if (hour < 12L) {
         AlarmManager am = (AlarmManager)this.context.getSystemService("alarm");
         Intent intent = new Intent(this.context, CancelNotificationReceiver.class);
         PendingIntent pendingIntent = PendingIntentKt.getBroadcastPendingIntent(this.context, 35, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         long alarmGmt = this.getNoonGmt();
         // getNoonGmt() yields noon in home-local millis; toUtc() turns it into the epoch time
         // that AlarmManager expects.
         long alarmLocal = DateTimeUtil.toUtc(alarmGmt, this.getHomeLocationInfo().getTimeZone());
         if (Config.debugMode) {
            long after = alarmLocal - System.currentTimeMillis();
            Logger.info("RainNotificationController", "scheduleNotificationCancel: after " + DateTimeUtil.formatTime(after));
         }

         // Type 1 is RTC, so the removal does not wake the device and runs when the device is next
         // awake.
         am.set(1, alarmLocal, pendingIntent);
      }
   }

   /**
    * Builds a custom RemoteViews notification with the title, an optional detail line and a
    * weather icon, colored by the notification theme when the theme defines colors. It is posted
    * under the fixed id 32, so a later reminder replaces the earlier one. Tapping it launches the
    * app with the home id as an extra.
    */
   private final void showNotification(String text, String details, int weatherIconDrawableId) {
      Logger.infoFormat("RainNotificationController", "showNotification: %s, %s", text, details);
      Context mpContext = AppHolder.getInstance().getContext();
      NotificationManager nm = (NotificationManager)mpContext.getSystemService("notification");

         NotificationCompat.Builder builder = new NotificationCompat.Builder(mpContext, "warnings");
         builder.setCategory("recommendation");
         // Visibility 1 is public, so the text also shows on the lock screen.
         builder.setVisibility(1);
         builder.setAutoCancel(true);
         // The channel is requested before each post with importance 2 (low), so it exists when
         // notify() runs on Android 8 and later.
         NotificationUtils.createNotificationChannel(mpContext, "warnings", Strings.get("Umbrella reminder"), Strings.get("Rain warning in the morning"), 2);
         builder.setChannelId("warnings");
         builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);

         RemoteViews views = new RemoteViews(mpContext.getPackageName(), R.layout.rain_notification);
         NotificationTheme theme = NotificationTheme.create(NotificationOptions.theme);
         Integer backgroundColor = theme.backgroundColor;
         if (backgroundColor != null) {
            RemoteViewLayouts.setBackgroundColor(views, R.id.background, backgroundColor.intValue());
         }

         // the app icon is only drawn by the layout itself before Android 12
         boolean isIconVisible = Build.VERSION.SDK_INT < 31;
         RemoteViewLayouts.setVisible(views, R.id.icon, isIconVisible);
         if (isIconVisible) {
            views.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
         }

         views.setImageViewResource(R.id.weather_icon, weatherIconDrawableId);
         views.setTextViewText(R.id.top, text);
         Integer textColor = theme.textColor;
         if (textColor != null) {
            views.setTextColor(R.id.top, textColor.intValue());
         }

         Intent activityIntent = LaunchIntents.create(mpContext);
         activityIntent.addCategory("rain_notification");
         activityIntent.putExtra("locationId", this.locationManager.resolveHomeId());
         builder.setContentIntent(PendingIntentKt.getActivityPendingIntent(mpContext, 34, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
         // Without details, the bottom text view keeps the layout's default, and the accent color
         // is applied only to a real detail line.
         if (!TextUtils.isEmpty(details)) {
            views.setTextViewText(R.id.bottom, details);
            Integer accentColor = theme.accentColor;
            if (accentColor != null) {
               views.setTextColor(R.id.bottom, accentColor.intValue());
            }
         }

         builder.setContent(views);
         builder.setContentTitle(text);
         builder.setContentText(details);
         nm.notify(32, builder.build());
         Analytics.logEvent("morning_rain_notification", null);
   }

   /**
    * Builds the detail line from up to three parts joined by ". ": the day period of the rain, the
    * chance of the first moment, and the home location title, which is always present.
    */
   private final void showRainNotification(MomentHolder momentHolder) {
      Logger.info("RainNotificationController", "showNotification");
      String text = this.buildDescription(momentHolder);
      StringBuilder details = new StringBuilder();
      // index of the day period with rain, or -1 when no single period is named
      int periodIndex = -1;
      long precipitationTimeMillis;
      // Scans the recorded interval start of each day period from index 1, so the morning slot is
      // never named. The first filled period is kept, except when it is 1 and a later period is
      // also filled; then no period is named. Example: periods 1 and 2 filled gives -1, while
      // periods 2 and 3 filled keeps 2, "In the evening".
      for(int i = 1; i < momentHolder.times.length; ++i) {
         precipitationTimeMillis = momentHolder.times[i];
         if (precipitationTimeMillis != 0L) {
            if (periodIndex == -1) {
               periodIndex = i;
            } else {
               if (periodIndex == 0 || periodIndex == 1) {
                  periodIndex = -1;
                  break;
               }
            }
         }
      }

      boolean hasPeriod = periodIndex != -1;
      if (hasPeriod) {
         details.append(this.getTimeOfDayText(momentHolder.times[periodIndex]));
      }

      MomentWeather firstMoment = momentHolder.getFirstMoment();
      float probability = firstMoment.sky.precipitation.probability;
      if (!Float.isNaN(probability)) {
         // Probability is a fraction: 0.67 becomes 67, shown as "Chance 67%". An unknown (NaN)
         // probability leaves this part out.
         int round = Math.round(probability * (float)100);
         Logger.debug("RainNotificationController", "showNotification: prob=%d", round);
            if (details.length() > 0) {
               details.append(". ");
            }

            details.append(Strings.format("Chance {0}%", Integer.toString(round)));
      }

      if (details.length() > 0) {
         details.append(". ").append(this.getHomeLocationInfo().formatTitle());
      } else {
         details.append(this.getHomeLocationInfo().formatTitle());
      }

      // The icon is picked for the first moment, the same moment the title describes.
      this.showNotification(text, details.toString(), this.getIconResId(firstMoment));

   }
   /**
    * Clearing the field marks the controller as disarmed for updateControllerState().
    */
   private void unregisterScreenReceiver() {
      BroadcastReceiver receiver = this.screenReceiver;
      if (receiver == null) {
         return;
      } else {
         this.context.unregisterReceiver(receiver);
         this.screenReceiver = null;
      }
   }

   /**
    * Repeatable arm and disarm switch, driven by the enabled option and the started flag, with the
    * screen receiver field as the already-armed marker. Arming schedules the daily alarm only when
    * a home exists. Disarming always withdraws a shown reminder, but cancels the alarm, pending
    * work and receiver only when the controller was armed.
    */
   private final void updateControllerState() {
      boolean enabled = NotificationOptions.rainOptions.isEnabled();
      Logger.infoFormat("RainNotificationController", "updateControllerState: enabled=%b, started=%b", enabled, this.started);
      if (enabled && this.started) {
         if (this.screenReceiver != null) {
            return;
         }
         if (this.hasHomeLocation()) {
            this.rescheduleAutomaticCheck();
         }
         this.registerScreenReceiver();
      } else {
         this.cancelNotification();
         if (this.screenReceiver == null) {
            return;
         }
         this.cancelAutoCheckAlarm();
         WeatherUpdateWorker.cancel(this.context);
         this.unregisterScreenReceiver();
      }

   }
   /**
    * Request code 40 and the explicit receiver target define the alarm's identity. Scheduling and
    * cancelling must build it the same way for AlarmManager to match them.
    */
   private static PendingIntent createAutoCheckIntent(Context context) {
      Intent intent = new Intent(context, CheckAlarmReceiver.class);
      intent.setPackage(context.getPackageName());

      int requestCode = 40;
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      return PendingIntentKt.getBroadcastPendingIntent(context, requestCode, intent, flags);
   }
   private void cancelAutoCheckAlarm() {
      PendingIntent pendingIntent = createAutoCheckIntent(this.context);
      AlarmManager alarmManager = (AlarmManager)this.context.getSystemService("alarm");
      alarmManager.cancel(pendingIntent);
   }

   /**
    * Removal is handed to CancelNotificationReceiver with action "cancel", the same receiver that
    * the noon alarm targets.
    */
   private void cancelNotification() {
      Logger.debug("RainNotificationController", "cancelNotification");
      Intent intent = new Intent(this.context, CancelNotificationReceiver.class);
      intent.setAction("cancel");
      this.context.sendBroadcast(intent);
   }

   /**
    * Stamps the check time so that, outside test mode, isRainCheckDue() turns false until the next
    * day. The automatic check scheduled next then falls in tomorrow's window.
    */
   private final void onRainCheckFinished() {
      Logger.debug("RainNotificationController", "doAfterRainCheckFinished");
      GeneralOptions.INSTANCE.setLastRainCheckGmt(System.currentTimeMillis());
      this.rescheduleAutomaticCheck();
   }

   /**
    * Keeps, in each slot, the moment with the higher precipitation chance. An empty slot takes the
    * new moment, and a moment with an unknown (NaN) chance always replaces the stored one. A
    * stored NaN chance is never replaced by a known one. Example: stored 0.4 and new 0.6 replaces;
    * stored 0.6 and new 0.4 keeps the stored moment.
    */
   private void keepHigherRain(MomentHolder holder, int index, MomentWeather weather) {
      float probability = weather.sky.precipitation.probability;
      MomentWeather current = holder.moments[index];
      float currentProbability;
      if (current == null) {
         holder.moments[index] = weather;
         } else {
         currentProbability = current.sky.precipitation.probability;
         if (Float.isNaN(probability)) {
            holder.moments[index] = weather;
            return;
         }

         if (!Float.isNaN(currentProbability) && probability > currentProbability) {
            holder.moments[index] = weather;
            return;
         }
      }

   }

   /**
    * Combines current weather with the forecast. Without a forecast, the current-weather holder is
    * returned as it is, with no error set even when it is empty. When it rains now, the current
    * moment becomes the first moment and fills its type slot, unless the forecast has a known
    * chance for that type that is equal or higher. Times are then reset if slot 0 is empty. A
    * holder still lacking a first moment gets a "rain not found" error.
    */
   private final MomentHolder findRain() {
      MomentHolder currentMoment = this.currentWeatherRain();
      ForecastWeather forecast = this.getLocation().weather.forecast;
      if (!forecast.have()) return currentMoment;

      MomentHolder forecastRainHolder = this.forecastRain();
      int typeOfPrecipitation;
      if (currentMoment.getFirstMoment() != null) {
         typeOfPrecipitation = MomentHolder.getPrecipitationType(currentMoment.getFirstMoment());
         MomentWeather forecastTypeRain = forecastRainHolder.moments[typeOfPrecipitation];
         float currentProb = currentMoment.getFirstMoment().sky.precipitation.probability;
         float forecastProb = forecastTypeRain == null ? Float.NaN : forecastTypeRain.sky.precipitation.probability;
         if (Float.isNaN(currentProb) || Float.isNaN(forecastProb) || forecastProb < currentProb) {
            forecastRainHolder.setFirstMoment(currentMoment.getFirstMoment());
            forecastRainHolder.moments[typeOfPrecipitation] = currentMoment.getFirstMoment();
         }

         if (forecastRainHolder.times[0] == 0L) {
            forecastRainHolder.resetTimes();
         }
      }

      if (forecastRainHolder.getFirstMoment() == null) {
         RsError error = new RsError("error", "rain not found");
         forecastRainHolder.error = error;
      }

      return forecastRainHolder;
   }

   /**
    * Returns a holder whose first moment is the current weather when that weather reports rain,
    * hail or a thunderstorm. An absent or dry reading yields an empty holder.
    */
   private final MomentHolder currentWeatherRain() {
      MomentHolder holder = new MomentHolder();
      MomentWeather mw = getLocation().weather.current.weather;
      Precipitation precipitation = mw.sky.precipitation;
      if (!mw.have) return holder;
      if (precipitation.isRain() || precipitation.isHail() || mw.sky.thunderstorm.have()) {
         holder.setFirstMoment(mw);
      }

      return holder;
   }

   /**
    * Scans forecast intervals from the one containing now (or from the first when none does) up
    * to, but not including, the one containing now + 23.99 h home time; if that end point is -1,
    * nothing is scanned. Intervals with precipitation and a chance of 20% or more, or an unknown
    * chance, go into their type slot and slot 0 through keepHigherRain(). Their local start is
    * recorded under their day period, so a later interval in the same period overwrites the
    * earlier time.
    */
   private final MomentHolder forecastRain() {
      MomentHolder holder = new MomentHolder();
      ForecastWeather forecast = getLocation().weather.forecast;
      List<WeatherInterval> intervals = forecast.getForecastIntervals();
      long nowGmt = DateTimeUtil.now();
      float timeZone = this.getHomeLocationInfo().getTimeZone();
      int startIndex = forecast.findForecastPointIndexForGmt(nowGmt);
      if (startIndex == -1) startIndex = 0;

      // getCurrentTime() is home-local, so the end time is shifted back to UTC before the forecast
      // points are searched.
      long afterGmt = DateTimeUtil.toUtc(DateTimeUtil.addHours(getCurrentTime(), 23.99F), timeZone);
      int endIndex = forecast.findForecastPointIndexForGmt(afterGmt);
      for(int i = startIndex; i < endIndex; ++i) {
         WeatherInterval forecastWeatherInterval = intervals.get(i);
         MomentWeather weather = forecastWeatherInterval.getWeather();
         int type = MomentHolder.getPrecipitationType(weather);
         if (type != -1) {
            float probability = weather.sky.precipitation.probability;
            // intervals with a known chance below 20% are ignored
            if (Float.isNaN(probability) || !(probability < 0.2F)) {
               keepHigherRain(holder, type, weather);
               keepHigherRain(holder, 0, weather);
               long startLocal = DateTimeUtil.toLocal(forecastWeatherInterval.getStart(), this.getHomeLocationInfo().getTimeZone());
               int index = MomentHolder.getDayPeriod(startLocal);
               holder.times[index] = startLocal;
            }
         }
      }

      return holder;
   }

   /**
    * Returns 12:00 of the current home-local day, in the same local millis as getCurrentTime();
    * scheduleNotificationCancel() converts it to UTC.
    */
   private long getNoonGmt() {
      long now = this.getCurrentTime();
      return DateTimeUtil.getStartOfDay(now) + 3600000L * 12L;
   }

   /**
    * Icon index -1 falls back to a fixed drawable. Otherwise the name gets a two-digit suffix, for
    * example index 7 gives "weather_icons_color_large_07", which is resolved at runtime by
    * resource name.
    */
   private int getIconResId(MomentWeather weather) {
      int iconIndex = AppHost.getInstance().getModel().getIconPicker().pickForDayTime(weather, false);
      String iconImageId = iconIndex != -1 ? "weather_icons_color_large_" + TextUtils2.twoDigits(iconIndex) : "ic_yowindow";
      Context ctx = this.context;
      return ctx.getResources().getIdentifier(iconImageId, "drawable", ctx.getPackageName());
   }

   /**
    * Resolves the current home id on each call rather than using the homeId field.
    */
   private final LocationInfo getHomeLocationInfo() {
      String homeId = this.locationManager.resolveHomeId();
      return LocationInfoCollection.get(homeId);
   }

   /**
    * Compares the day derived from the system clock with the day of the last stored check. A
    * stored 0 means no check was ever recorded and returns false; startRainCheck() records that
    * first time instead.
    */
   public boolean isRainCheckDue() {
      boolean doit;
      if (this.testMode) {
         doit = true;
      } else {
         long lastCheckGmt = GeneralOptions.INSTANCE.getLastRainCheckGmt();
         boolean neverChecked = lastCheckGmt == 0L;
         if (neverChecked) {
            return false;
         }

         long today = DateTimeUtil.toDays(System.currentTimeMillis());
         long lastCheckDay = DateTimeUtil.toDays(lastCheckGmt);
         doit = today != lastCheckDay;
      }

      return doit;
   }

   public void onAutomaticCheckAlarm() {
      Logger.info("RainNotificationController", "onAutomaticCheckAlarm:");
      this.assertNotTv();
      if (!this.started) {
         return;
      } else {
         this.startRainCheck("auto");
      }
   }

   /**
    * Does nothing unless the rain option is enabled and the controller is started.
    */
   public void rescheduleAutomaticCheck() {
      this.assertNotTv();
      boolean doit = NotificationOptions.rainOptions.isEnabled() && this.started;
      if (doit) {
         this.scheduleAutomaticCheck();
      }

   }

   /**
    * Every subscription added here is removed again in stop(). homeId is captured so that the home
    * listener can spot a home that appears later.
    */
   public void start() {
      Logger.info("RainNotificationController", "start");
      this.started = true;
      if (DeviceQuirks.isTv) throw new IllegalStateException();

      DeviceQuirks.onTvChange.add(this.tvStatusListener);

      YoModel.options.onChange.add(this.optionsListener);
      this.homeId = this.locationManager.getFixedHomeId();
      this.locationManager.onChange.add(this.homeChangeListener);

      this.updateControllerState();
   }

   /**
    * started is cleared before updateControllerState() runs, so that method takes the disarm
    * branch.
    */
   public void stop() {
      Logger.info("RainNotificationController", "stop");
      this.started = false;
      DeviceQuirks.onTvChange.remove(this.tvStatusListener);
      YoModel.options.onChange.remove(this.optionsListener);
      this.locationManager.onChange.remove(this.homeChangeListener);
      this.updateControllerState();
   }

   /**
    * Runs one check for the selected location, with testMode lifting the daily and silence-hour
    * rules, and only when logging is enabled. checkForRain() switches the location back to the
    * home and clears test mode 5 s later.
    */
   public void runTestCheck() {
      if (!this.started) throw new Error("Controller NOT started");
      else if (!Config.logEnabled) return;

      String locationId = this.locationManager.getSelectedId();
      this.getLocation().select(locationId);
      this.testMode = true;
      WeatherUpdateWorker.cancel(this.context);
      this.enqueueRainCheck(1000L, "test");
   }

   /**
    * Both branches stamp the check time and reschedule, so a dry day also counts as checked.
    */
   public void checkForRain() {
      Logger.info("RainNotificationController", "checkForRain");
      long t = System.currentTimeMillis();
      MomentHolder momentHolder = this.findRain();
      Logger.debug("RainNotificationController", "checkForRain: find rain finished in %d ms", System.currentTimeMillis() - t);
      // Only test mode shows the holder's error, as a long toast.
      if (testMode) {
         RsError mhError = momentHolder.error;
         if (mhError != null && mhError.getErrorMessage() != null) {
            Toast.makeText(this.context, momentHolder.error.getErrorMessage(), Toast.LENGTH_LONG).show();
         }
      }

      if (momentHolder != null && momentHolder.getFirstMoment() != null) {
         this.showRainNotification(momentHolder);
         this.scheduleNotificationCancel();
         if (this.testMode) {
            this.getLocation().select("#home");
            // clearTestMode() runs 5 s later on the main thread, so onRainCheckFinished() below
            // still sees test mode.
            this.handler.postDelayed(()->this.clearTestMode(),5000L);
         }

         this.onRainCheckFinished();
      } else {
         Logger.info("RainNotificationController", "checkForRain: no rain found");
         if (this.testMode) {
            this.getLocation().select("#home");
            this.handler.postDelayed(()->this.clearTestMode(),5000L);
         }
         this.onRainCheckFinished();
      }
   }

   public void checkForecastChanged() {
      Logger.info("RainNotificationController", "checkForecastChanged");
      if (!this.hasHomeLocation()) return;

      MiscHelper.flushCache();
      MomentHolder momentHolder = this.findRain();
      if (momentHolder != null && momentHolder.getFirstMoment() == null) {
         Logger.info("RainNotificationController", "checkForecastChanged: no rain found");
         this.cancelNotification();
      }
   }

   /**
    * Silence covers home-local hours before 6:00 and from 12:00 on, so checks run only between
    * 6:00 and 11:59.
    */
   public boolean isSilenceHours() {
      boolean doit;
      if (!this.testMode && !this.silenceDisabled) {
         long now = this.getCurrentTime();
         long hour = DateTimeUtil.getHourOfDay(now);
         doit = hour < 6L || hour >= 12L;
      } else {
         doit = false;
      }

      return doit;
   }

   /**
    * Enqueues a unique chain named "rain_check": a weather update that waits for a connected
    * network and retries with exponential backoff starting at 5 min, followed by
    * NotificationWorker. With KEEP, a call made while an unfinished chain of that name exists is
    * ignored, and its reason and delay are dropped.
    */
   public void enqueueRainCheck(long delayMs, String reason) {
      Logger.infoFormat("RainNotificationController", "enqueue: after %d sec", delayMs / 1000L);
      WorkManager workManager = WorkManager.getInstance(this.context);

      Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

      Data inputData = (new Data.Builder()).putString("reason", reason).build();

      OneTimeWorkRequest workRequest = (new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class))
              .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
              .setConstraints(constraints)
              .setInputData(inputData)
              .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES).build();

      workManager.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, workRequest)
              .then((new OneTimeWorkRequest.Builder(NotificationWorker.class)).build())
              .enqueue();
   }

   /**
    * flushCache() runs on every call, before the cached location is returned.
    */
   public Location getLocation() {
      MiscHelper.flushCache();
      if (this.homeLocation == null) {
         this.homeLocation = new Location(this.locationManager, "rainNotification");
         this.homeLocation.select("#home");
         this.homeLocation.weather.forecast.onChange.add(this.forecastListener);
      }

      return this.homeLocation;
   }

   private final void clearTestMode() {
      testMode = false;
   }

   private void onOptionsChanged(Event event) {
      updateControllerState();
   }

   /**
    * Home-local wall-clock millis, used for all hour-of-day and start-of-day arithmetic.
    */
   private final long getCurrentTime() {
      return this.getHomeLocationInfo().getTime();
   }

   public boolean isTestMode() {
      return testMode;
   }

   public boolean isRunning() {
      return running;
   }

   public void setRunning(boolean running) {
      this.running = running;
   }
}
