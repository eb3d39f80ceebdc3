/*
 * Builds a plain-text diagnostics report of the device: Android and kernel versions, a root guess,
 * model, CPU from /proc/cpuinfo, usable display size, memory, battery level and power-save state,
 * followed by whatever ReportSection.text() supplies. Each call gathers every value afresh from
 * system services and files, reading /proc/cpuinfo and possibly starting a shell process, so
 * nothing is cached between calls.
 */
package app.util4

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import app.core2.AppContext
import app.report.ReportSection
import app.util2.TextUtils2
import java.io.File
import java.util.Locale

object DeviceInfo {

    @JvmStatic
    fun buildReport(): String {
        val context = AppContext.instance.context
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        var mi = "========= Android info =========\n"
        mi += "Android " + Build.VERSION.RELEASE + " " + System.getProperty("os.arch") + " (sdk:" + Build.VERSION.SDK_INT + ")\n"
        mi += "Kernel: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\n"
        mi += "Rooted: " + (if (isRooted) "yes" else "no") + "\n"
        mi += "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
        mi += "CPU: " + readCpuModel() + "\n"
        mi += "Display: " + ScreenMetrics.getUsableWidth(context) + "x" + ScreenMetrics.getUsableHeight(context) + "\n"
        mi += "RAM: " + TextUtils2.formatByteSize(memInfo.availMem) + " / " + TextUtils2.formatByteSize(memInfo.totalMem) + "\n"
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val batPerc = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        mi += "Battery: " + batPerc + "% Safe mode:" + (if (pm.isPowerSaveMode) "yes" else "no") + "\n"
        mi += ReportSection.text()
        mi += "===============================\n"
        return mi
    }

    // Takes the model name (or hardware name as fallback) from /proc/cpuinfo and counts "processor" entries as cores
    private fun readCpuModel(): String {
        var cpuName = "unknown"
        var ns = 0
        val f = File("/proc/cpuinfo")
        if (f.exists()) {
            f.forEachLine { line ->
                val l = line.split(":")
                if (l.size == 2) {
                    // Spaces become underscores so that a line like 'model name\t: X' trims to
                    // model_name and sets cpuName to X.
                    val d = l[0].trim().replace(" ", "_")
                    if (d.contains("model_name")) {
                        cpuName = l[1].trim()
                    } else if (d == "processor") {
                        ns++
                    } else if (d.lowercase(Locale.getDefault()).contains("hardware") && cpuName == "unknown") {
                        cpuName = l[1].trim()
                    }
                }
            }
        }
        if (ns > 0) {
            // E.g. four processor lines and model X give 'X (4 cores)'; with no processor lines
            // only the name is returned.
            return "$cpuName ($ns cores)"
        }
        return cpuName
    }

    /**
     * Checks stop at the first sign of root: test-keys build tags, then the Superuser APK path,
     * then the su lookup.
     */
    private val isRooted: Boolean
        get() {
            // суперпользователь
            val tags = Build.TAGS
            if (tags != null && tags.contains("test-keys")) {
                return true
            }
            try {
                val file = File("/system/app/Superuser.apk")
                if (file.exists()) {
                    return true
                }
            } catch (e: Exception) {
            }
            // This counts as rooted when the command runs and exits with code 0.
            return canExecute("/system/xbin/which su")
        }

    private fun canExecute(command: String): Boolean {
        var returnValue = false
        var process: Process? = null
        try {
            // The started process is waited for and released; a launch failure or a non-zero
            // exit code is reported as false.
            process = Runtime.getRuntime().exec(command)
            // waitFor blocks the calling thread until the command exits.
            returnValue = process.waitFor() == 0
        } catch (ignored: Exception) {
        } finally {
            process?.destroy()
        }
        return returnValue
    }
}
