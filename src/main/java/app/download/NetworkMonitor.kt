/*
 * Tracks network connectivity and informs listeners through networkChangedEvent when a network
 * appears or is lost. The first access to the object registers a ConnectivityManager callback for
 * cellular, Wi-Fi, VPN and Ethernet networks. That callback's events are re-posted to workerThread
 * before they are dispatched. isConnected queries the current state directly on each call instead
 * of relying on the events.
 */
package app.download

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import app.core2.AppContext
import app.core2.CrashReporter
import app.core2.logError
import app.core2.logInfo
import app.core2.workerThread
import rs.lib.mp.event.EventSignal

object NetworkMonitor {

  /**
   * The JVM name keeps this getter from clashing with getNetworkChangedEvent() for Java callers;
   * the isConnected property below is renamed for the same reason.
   */
  @get:JvmName("networkChangedEventValue")
  val networkChangedEvent = EventSignal<Any?>()

  @JvmStatic
  fun getInstance(): NetworkMonitor = this

  fun getNetworkChangedEvent(): EventSignal<Any?> = networkChangedEvent

  @get:JvmName("isConnectedValue")
  val isConnected: Boolean
    get() = isConnected()

  init {
    registerCallback()
  }

  @SuppressLint("MissingPermission")
  private fun registerCallback() {
    val connectivityManager: ConnectivityManager =
      AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val connectivityCallback = ConnectivityCallback()

    val request: NetworkRequest = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
      .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
      .build()
    // Registration throws SecurityException without the permission. The exception is only logged,
    // and the monitor then sends no callback-driven change events.
    try {
      connectivityManager.registerNetworkCallback(request, connectivityCallback)
    } catch (e: SecurityException) {
      logError("registerNetworkCallback() failed. Security Exception, " + e)
    }
  }

  /**
   * Dispatches on whichever thread delivers the broadcast, unlike the callback, which posts to
   * workerThread.
   */
  private val connectivityReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
        networkChangedEvent.dispatch()
      }
    }
  }

  @SuppressLint("MissingPermission")
  fun isConnected(): Boolean {
    val cm = AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // API 29 and later read the capabilities of the active network; older versions fall back to
    // the deprecated NetworkInfo.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val network = try {
        cm.getNetworkCapabilities(cm.activeNetwork)
      } catch (e: SecurityException) {
        // A SecurityException counts as connected, so callers such as onRequestFailed report a
        // general load error rather than noConnection.
        CrashReporter.recordException(e)
        return true
      }
      // With no active network the capabilities are null, and the result is false.
      if (network == null) {
        return false
      }
      // Any one of the four transport types is enough; an active network with none of them counts
      // as disconnected.
      val isConnected = network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
        network.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
        network.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
      return isConnected
    } else {
      val info = cm.activeNetworkInfo
      // A null NetworkInfo, meaning no active network, counts as disconnected, and every call logs
      // the result.
      val isConnectedClassic = info?.isConnected == true
      logInfo("isConnected, Classic=${isConnectedClassic}, activeNetwork=${info}")
      return isConnectedClassic
    }
  }

  /**
   * System callbacks arrive off workerThread, so both methods only post a dispatch there, and
   * listeners learn nothing about which network changed.
   */
  class ConnectivityCallback: ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        // network is available for use
        workerThread.post {
          networkChangedEvent.dispatch()
        }
      }

    override fun onLost(network: Network) {
        // lost connection
      workerThread.post {
        networkChangedEvent.dispatch()
      }
      }
  }
}
