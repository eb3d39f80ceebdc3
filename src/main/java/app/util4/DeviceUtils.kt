/*
 * Collects device and platform queries behind one object. Each helper takes a Context or Activity
 * from the caller and asks a system service, the PackageManager or the Build fields directly.
 * Several helpers choose a code path by SDK level, using newer APIs when present and older ones
 * otherwise. getNavigationBarPosition and hasOnScreenNavigation build on screenSize,
 * getRealScreenSize and hasPermanentMenuKey2. The only object state is a few flags set when the
 * object is first loaded.
 */
package app.util4

import android.annotation.TargetApi
import android.app.Activity
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.AlarmClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import app.core2.CrashReporter
import app.core2.logException
import i18n.Strings

import java.io.File

object DeviceUtils {
  /**
   * Read once when the object initializes, so isChannelEnabled branches on this instead of
   * querying Build on each call.
   */
  private val isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

  @JvmField
  var enabled = true

  @JvmStatic
  val isEnabled: Boolean
    get() = true

  @JvmField
  var isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

  /**
   * Opens this app's notification settings screen. From API 26 the package is passed with the
   * platform extra. On older releases the same action is sent with "app_package" and "app_uid"
   * extras instead. If no activity handles the intent, a short toast with the localized "Error"
   * string is shown and nothing is thrown.
   */
  @JvmStatic
  fun openAppNotificationSettings(context: Context) {
    val intent = Intent()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //if android 8 or above
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    } else { //below android 8
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      intent.putExtra("app_package", context.packageName)
      intent.putExtra("app_uid", context.applicationInfo.uid)
    }

    try {
      context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
      Toast.makeText(context, Strings.get("Error"), Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Opens the settings page for one notification channel of this app. There is no catch here, so
   * an ActivityNotFoundException reaches the caller, and a null channelId is put into the extras
   * as it is.
   */
  @JvmStatic
  fun openChannelNotificationSettings(context: Context, channelId: String?) {
    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)

    context.startActivity(intent)
  }

  /**
   * Estimates the physical diagonal in inches by dividing the display's pixel width and height by
   * densityDpi and taking the hypotenuse. Example: 1080×1920 at 480 dpi gives 2.25 and 4.0 inches,
   * so sqrt(5.0625 + 16) ≈ 4.59.
   */
  @JvmStatic
  fun getScreenDiagonalInches(context: Context): Double {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val p = wm.defaultDisplay
    val dm = DisplayMetrics()
    wm.defaultDisplay.getMetrics(dm)
    return Math.sqrt(Math.pow(p.width.toDouble() / dm.densityDpi, 2.0) + Math.pow(p.height.toDouble() / dm.densityDpi, 2.0))
  }

  /**
   * Builds an intent for the system's app details screen without starting it. Its data is a
   * package URI naming this app.
   */
  @JvmStatic
  fun getAppDetailsIntent(context: Context): Intent {
    val `in` = Intent()
    `in`.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    `in`.data = Uri.fromParts("package", context.packageName, null)
    return `in`
  }

  /**
   * Builds an intent for the clock app's alarm list. FLAG_ACTIVITY_NEW_TASK lets it be started
   * from a non-Activity context.
   */
  @JvmStatic
  fun getAlarmsIntent(): Intent
    {
      val intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      return intent
    }

  /**
   * Gives the memory this process can still allocate, in MiB: the heap ceiling maxMemory minus the
   * heap in use (totalMemory − freeMemory). Example: max 256, total 64 and free 16 give 256 − 48 =
   * 208. Heap the runtime has not yet claimed counts as available.
   */
  @JvmStatic
  val availableMemoryMb: Double
    get() {
      val total = Runtime.getRuntime().totalMemory()
      val free = Runtime.getRuntime().freeMemory()
      val max = Runtime.getRuntime().maxMemory()
      val busyMemory = total / (1024.0 * 1024.0) - free / (1024.0 * 1024.0)
      return max / (1024.0 * 1024.0) - busyMemory
    }

  /**
   * Prefers the external cache directory. It falls back to the internal cacheDir when the external
   * one is null or its lookup throws a NullPointerException, which is logged first.
   */
  @JvmStatic
  fun getCacheDirectory(context: Context): File? {
    var cacheDir: File? = null
    try {
      cacheDir = context.externalCacheDir
    } catch (e: NullPointerException) {
      CrashReporter.logException(e)
    }

    if (cacheDir == null) {
      cacheDir = context.cacheDir
    }
    return cacheDir
  }

  /**
   * Looks up the platform's navigation_bar_height dimension by name. getIdentifier returns 0 when
   * the resource is absent, which gives 0f. Otherwise the result is the resource size in pixels,
   * whether or not a bar is shown.
   */
  @JvmStatic
  fun getNavigationBarHeight(context: Context): Float {
    val resources = context.resources
    val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (id > 0) {
      resources.getDimensionPixelSize(id).toFloat()
    } else 0f
  }

  /**
   * Compares the app-usable display size with the full real size. It returns 2 when the usable
   * width is smaller, 1 when only the height is smaller and 0 when neither is. Width is checked
   * first, so a display reduced on both axes returns 2.
   */
  @JvmStatic
  fun getNavigationBarPosition(context: Context): Int {
    val screenSize = this.screenSize(context)
    val realScreenSize = this.getRealScreenSize(context)
    if (screenSize.x < realScreenSize.x) {
      return 2
    }
    return if (screenSize.y < realScreenSize.y) {
      1
    } else 0
  }

  /**
   * Gives the display size reported by Display.getSize, which can be smaller than the real size
   * from getRealScreenSize.
   */
  fun screenSize(context: Context): Point {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val size = Point()
    display.getSize(size)
    return size
  }

  /**
   * Gives the full display size from getRealSize, which getNavigationBarPosition uses as the
   * reference to compare screenSize against.
   */
  fun getRealScreenSize(context: Context): Point {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val size = Point()
    display.getRealSize(size)
    return size
  }

  /**
   * Get usable screen height
   */
  fun usableHeight(context: Context): Int {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val usableHeight: Int
    // From API 30 the height is the current window bounds minus the top and bottom system-bar
    // insets, which are counted even while the bars are hidden. Example: bounds 2400 tall with 80
    // top and 120 bottom insets give 2200. Older releases return the display metrics height
    // instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val windowMetrics = windowManager.currentWindowMetrics
      val windowInsets = windowMetrics.windowInsets
      val insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
      val bounds = windowMetrics.bounds
      usableHeight = bounds.height() - insets.top - insets.bottom
    } else {
      val metrics = DisplayMetrics()
      windowManager.defaultDisplay.getMetrics(metrics)
      usableHeight = metrics.heightPixels
    }
    return usableHeight
  }

  /**
   * Get usable screen width
   */
  fun usableWidth(context: Context): Int {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val usableWidth: Int
    // Works like usableHeight on the horizontal axis, subtracting the left and right system-bar
    // insets from the window bounds width.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val windowMetrics = windowManager.currentWindowMetrics
      val windowInsets = windowMetrics.windowInsets
      val insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
      val bounds = windowMetrics.bounds
      usableWidth = bounds.width() - insets.left - insets.right
    } else {
      val metrics = DisplayMetrics()
      windowManager.defaultDisplay.getMetrics(metrics)
      usableWidth = metrics.widthPixels
    }
    return usableWidth
  }

  /**
   * Reads this package's long version code and masks it to its low 32 bits before converting to
   * Int, which drops the versionCodeMajor part. A failed package lookup returns -1.
   */
  @JvmStatic
  fun versionCode(context: Context): Int = try {
    val packageName = context.packageName
    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(packageName, 0)).and(0xFFFFFFFF).toInt()
  } catch (e: PackageManager.NameNotFoundException) {
    -1
  }

  /**
   * Reports on-screen navigation only when the device has neither a permanent menu key nor a
   * hardware back key.
   */
  @JvmStatic
  fun hasOnScreenNavigation(context: Context): Boolean {
    //noinspection RedundantIfStatement
    if (hasPermanentMenuKey2(context) || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))
      return false
    return true
  }

  /**
   * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY, the
   * matching used for implicit startActivity calls.
   */
  @JvmStatic
  fun isIntentResolvable(context: Context, intent: Intent): Boolean {
    return context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0
  }

  /**
   * Tests the FLAG_EXTERNAL_STORAGE bit of this app's ApplicationInfo. A failed package lookup is
   * logged and gives false.
   */
  @JvmStatic
  fun isOnExternalStorage(context: Context): Boolean {
    try {
      val pi = context.packageManager.getPackageInfo(context.packageName, 0)

      if (pi.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
        return true
      }
    } catch (e: PackageManager.NameNotFoundException) {
      logException(e)
    }

    return false
  }

  /**
   * From API 28 this uses the single system location switch. Before that, location counts as
   * enabled when either the GPS or the network provider is on. Each provider is queried in its own
   * try, so a logged failure of one leaves that flag false without affecting the other.
   */
  @JvmStatic
  fun isLocationEnabled(context: Context): Boolean {
    val apiLevel = Build.VERSION.SDK_INT

    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (apiLevel >= Build.VERSION_CODES.P) {
      return locationManager.isLocationEnabled
    }

    var gpsEnabled = false
    var networkEnabled = false

    try {
      gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    } catch (e: Exception) {
      CrashReporter.logException(e)
    }

    try {
      networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) {
      CrashReporter.logException(e)
    }

    return gpsEnabled || networkEnabled
  }

  /**
   * Opens the system location settings. If no activity handles the intent, the
   * ActivityNotFoundException is ignored.
   */
  fun openLocationSettings(activity: Activity) {
    try {
      val intent = Intent()
      intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
      activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
      // do nothing
    }
  }

  /**
   * On API 26+, a null or empty channel id gives false and an unknown channel gives true. An
   * existing channel counts as enabled unless its importance is IMPORTANCE_NONE. The app-wide
   * notification switch is not consulted on that path. Below API 26, only the app-wide setting is
   * returned.
   */
  @JvmStatic
  fun isChannelEnabled(context: Context, channel: String?): Boolean {
    if (isOreoOrLater) {
      if (channel.isNullOrEmpty()) return false
      val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val notificationChannel = mNotifyMgr.getNotificationChannel(channel) ?: return true
      return notificationChannel.importance != NotificationManager.IMPORTANCE_NONE
    } else {
      return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
  }

  @JvmStatic
  fun areNotificationsEnabled2(context: Context): Boolean {
    return NotificationManagerCompat.from(context).areNotificationsEnabled()
  }

  /**
   * getPackageInfo throws NameNotFoundException for a package that is not installed, which becomes
   * false. The returned info is discarded.
   */
  @JvmStatic
  fun isPackageInstalled(context: Context, packagename: String): Boolean {
    val pm = context.packageManager

    return try {
      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }

  }

  @TargetApi(14)
  fun hasPermanentMenuKey2(context: Context): Boolean {
    return ViewConfiguration.get(context).hasPermanentMenuKey()
  }

  /**
   * Matches Build.PRODUCT against a fixed set of emulator product names. "sdk_phone_x86" is
   * matched as a prefix and the others must match exactly.
   */
  @JvmStatic
  val isEmulator: Boolean
    get() {
      val product = Build.PRODUCT
      return product == "google_sdk"
              || product == "sdk"
              || product.indexOf("sdk_phone_x86") == 0
              || product == "sdk_x86"
              || product == "vbox86p"
              || product == "sdk_google_atv_x86"
    }

  /**
   * If permission is denied using "don't ask again" checkbox. User can change that in app settings
   */
  @JvmStatic
  fun isPermissionPermanentlyDenied(activity: Activity, permission: String): Boolean {
    // Applies only on API 23 through 29. There, a false rationale flag while the permission is
    // still denied is read as permanent denial. On any other API level the result is false.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
      && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
      && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED
  }

  /**
   * Converts dp using the system display density and truncates toward zero. Example: 10 dp at
   * density 2.75 gives 27.5, returned as 27.
   */
  @JvmStatic
  fun dpToPx(dp: Int): Int {
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
  }

  @JvmStatic
  fun isScreenOn(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
      ?: return true
    // True when a display is on; a missing PowerManager also gives true.
    return isAnyDisplayOn(context)
  }

  /**
   * Checks every display, including secondary ones, so any display in STATE_ON makes isScreenOn
   * return true.
   */
  private fun isAnyDisplayOn(context: Context): Boolean {
    val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    return displayManager.displays.any { it.state == Display.STATE_ON }
  }

  /**
   * Returns true only when the current UI mode type is television.
   */
  @JvmStatic
  fun isTelevision(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
  }
}
