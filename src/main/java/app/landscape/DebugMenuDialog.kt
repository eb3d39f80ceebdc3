/*
 * Builds and shows a developer menu for a main window: a list dialog whose entries depend on
 * config flags and license state, each entry dispatched by its string id. The dialog is created on
 * the first show() and cached in a field, so the entries are fixed by the state at that moment.
 * Picking the server or map-server entry opens a second dialog that edits a URL override in
 * DebugOptions. Some actions run at once, while the sprite-tree dump, options dump and time-swipe
 * tutorial are added to the window's preloadCallbacks instead. Nearly every action dismisses the
 * menu, but the garbage-collection and dump entries leave it open.
 */
package app.landscape

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import log.Logger
import core.AppHolder
import app.device.DeviceQuirks
import app.core.AppHost
import app.core2.Config
import platform.Platform
import app.preload.MainWindowBase
import i18n.Strings
import app.ui.Layer
import app.util4.DeviceUtils
import app.widget2.SimpleMenuAdapter
import rs.lib.mp.pixi.DisplayUtil
import yo.app.R
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.YoServer
import yo.tv.TvFragment
import java.io.File

/**
 * Debug menu for a main window; the dialog is built once on first show() and reused afterwards.
 */
class DebugMenuDialog(private val win: MainWindowBase) {
    /**
     * Cached menu; null until the first show(), then reused, so entries added from flags are not
     * recomputed later.
     */
    private var dialog: AlertDialog? = null

    fun show() {
        var d = dialog
        if (d == null) {
            d = createMenuDialog()
            dialog = d
        }
        d.show()
    }

    /**
     * Deletes the landscape cache directory and both "appdata" directories (under filesDir and the
     * device cache dir), then toasts. Only the first result is logged.
     */
    private fun clearLandscapeCache() {
        val context = AppHolder.instance.appContext
        val dir = File(LandscapeServer.cachePath)
        val result = Layer.deleteDirectory(dir)
        Logger.log("cleanLandscapeCache(), after deleteDirectory(), dir=$dir, result=$result")
        Layer.deleteDirectory(File(context.filesDir, "appdata"))
        Layer.deleteDirectory(File(DeviceUtils.getCacheDirectory(context), "appdata"))
        // Uses the activity getter, so it needs the window's fragment to still be attached to an
        // activity.
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    /**
     * Collects the items, then wires a new adapter and click listener into a list view inflated
     * from simple_list_layout. The dialog is created before the listener so the listener can
     * dismiss it.
     */
    private fun createMenuDialog(): AlertDialog {
        var fragment:Fragment
        val activity: Activity = win.fragment.requireActivity()
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.simple_list_layout, null)
        val items = ArrayList<SimpleMenuAdapter.Item>(
        listOf(
            SimpleMenuAdapter.Item("Test 2", "test2"),
            SimpleMenuAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
            SimpleMenuAdapter.Item("Dump Device info", "dumpMemory"),
            SimpleMenuAdapter.Item("Dump Options", "dumpOptions"),
            SimpleMenuAdapter.Item("Call garbage collector", "gc"),
            SimpleMenuAdapter.Item("Clean landscape cache", "cleanLandscapeCache"),
            SimpleMenuAdapter.Item("Check showcase updates", "checkShowcaseUpdates"),
        ))
        // The server entries go in at indexes 0 and 1. If "Discard unlimited" is also added, it is
        // inserted at 0 afterwards, giving Discard unlimited, Server, Map server, Test 2, and so
        // on.
        if (Config.crashReportingEnabled) {
            items.add(0, SimpleMenuAdapter.Item("Server", serverId))
            items.add(1, SimpleMenuAdapter.Item("Map server", mapServerId))
        }
        if (YoModel.isFree) {
            // Offered only to free builds that currently hold an unlimited or trial license, which
            // is what discardUnlimitedLicense clears.
            if (YoModel.licenseManager.isUnlimited || YoModel.licenseManager.isTrial) {
                items.add(0, SimpleMenuAdapter.Item("Discard unlimited", "discardUnlimited"))
            }
        }
        if (Config.logEnabled) {
            items.add(
                SimpleMenuAdapter.Item(
                    "Temperature leap notification",
                    "valreFenNotification"
                )
            )
            items.add(SimpleMenuAdapter.Item("Rain notification", "rainNotification"))
            items.add(SimpleMenuAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"))
            if (DeviceQuirks.oldOrganizer) {
                items.add(
                    SimpleMenuAdapter.Item(
                        "Old landscape organizer",
                        "oldLandscapeOrganizer"
                    )
                )
            }
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        val dialog = builder.create()
        fragment = win.fragment

        val listView = view.findViewById<ListView>(R.id.list)
        val adapter = SimpleMenuAdapter(
            activity,
            R.layout.simple_list_item, R.id.simple_list_item,
            items.toTypedArray()
        )
        listView.adapter = adapter
        // The listener holds this menu, the dialog and the fragment, and dispatches by item id.
        listView.onItemClickListener = MenuItemClickListener(listView, this, dialog, fragment)
        return dialog
    }

    /**
     * Throws IllegalStateException when billingModel is null. Each flag is written only while it
     * is true, and the trial is discarded only while active.
     */
    private fun discardUnlimitedLicense() {
        val licenseManager = YoModel.licenseManager
        val billingModel = checkNotNull(licenseManager.billingModel)
        if (billingModel.isUnlimitedSubscribed) {
            billingModel.isUnlimitedSubscribed = false
        }
        if (billingModel.isUnlockedForPeople) {
            billingModel.isUnlockedForPeople = false
        }
        if (licenseManager.isTrial) {
            licenseManager.discardTrial()
        }
    }

    /**
     * The id picks both the starting URL and the setting saved on OK. Any id other than serverId
     * or mapServerId throws before the dialog is built.
     */
    private fun showServerUrlDialog(id: String, title: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)

        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        // The starting text is the debug override, or else the live server URL or the
        // remote-config radar base URL.
        val serverUrl = if (id == serverId) {
            DebugOptions.serverUrl ?: YoServer.serverUrl
        } else if (id == mapServerId) {
            DebugOptions.mapServerUrl
                ?: YoModel.remoteConfig.getString("foreca_radar_base_url")
        } else {
            throw IllegalStateException("Unexpected id=$id")
        }
        // Throws if both the override and the fallback are null.
        checkNotNull(serverUrl)

        input.setText(serverUrl)
        if (id == serverId) {
            val length = serverUrl.length
            // select the host prefix so it can be replaced quickly
            val i = serverUrl.indexOf(".weather-app.example")
            // With a single index, the cursor goes just before the domain suffix (or at the end
            // when the suffix is absent), ready for editing the host part.
            input.setSelection(if (i != -1) i else length)
        }
        builder.setView(input)

        builder.setPositiveButton("OK") { dialog, which ->
            onServerUrlConfirmed(id, input, dialog, which)
        }
        builder.setNegativeButton(Strings.get("Cancel")
        ) { dialog, which -> onServerUrlCancelled(dialog, which) }

        val dialog = builder.create()
        val window = dialog.window
        // Requests the keyboard before show(); the window is assumed to exist once create() has
        // run.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()

        // The listener is attached after show(), so the requestFocus() below triggers it and the
        // keyboard is shown through updateSoftInput.
        input.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            onFocusChanged(
                view,
                hasFocus
            )
        }
        input.requestFocus()
    }

    @Suppress("SameParameterValue")
    private fun updateSoftInput(hasFocus: Boolean, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hasFocus) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        } else {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * An empty string clears the override by storing null.
     */
    private fun saveServerUrl(id: String, value: String?) {
        var url = value
        if ("" == url) {
            url = null
        }
        if (id == serverId) {
            // The live server URL is updated too, falling back to a built-in default when the
            // override is cleared. For mapServerId only the override changes, and other ids are
            // ignored.
            DebugOptions.serverUrl = url
            val serverUrl = url ?: "http://android1.weather-app.example"
            YoServer.serverUrl = serverUrl
        } else if (id == mapServerId) {
            DebugOptions.mapServerUrl = url
        }
    }

    private fun onServerUrlConfirmed(id: String, input: EditText, di: DialogInterface, i: Int) {
        saveServerUrl(id, input.text.toString())
    }

    private fun onServerUrlCancelled(dialog: DialogInterface, i: Int) {
        dialog.cancel()
    }

    private fun onFocusChanged(view: View, hasFocus: Boolean) {
        // Posting defers the keyboard call until the current focus change has been handled.
        view.post { updateSoftInput(hasFocus, view) }
    }

    /**
     * requireActivity() throws IllegalStateException if the fragment is not attached.
     */
    private val activity: Activity get() = win.fragment.requireActivity()

    /**
     * These strings serve both as menu item ids and as the ids passed to showServerUrlDialog.
     */
    private val serverId = "server"
    private val mapServerId = "mapServer"

    private class MenuItemClickListener(
        private val listView: ListView,
        private val menu: DebugMenuDialog,
        private val dialog: AlertDialog,
        private val fragment: Fragment?
    ) : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            // Reads the item from the list's adapter by position and compares ids as strings.
            val item = listView.adapter.getItem(position) as SimpleMenuAdapter.Item
            val itemId = item.itemId

            // Each server dialog is opened before the menu is dismissed.
            if (itemId == menu.serverId) {
                menu.showServerUrlDialog(menu.serverId, "Server URL")
                dialog.dismiss()
            }

            if (itemId == menu.mapServerId) {
                menu.showServerUrlDialog(menu.mapServerId, "Map server URL")
                dialog.dismiss()
            }

            if (itemId == "timeSwipeTutorial") {
                // Only queued here; the splash and this menu are dismissed when the window runs
                // its preload callbacks.
                menu.win.preloadCallbacks.add(TimeSwipeTutorialAction(menu, dialog))
            }

            when (itemId) {
                "discardUnlimited" -> {
                    menu.discardUnlimitedLicense()
                    dialog.dismiss()
                }
                "checkShowcaseUpdates" -> {
                    CheckShowcaseVersionWorker.enqueueDelayed(1000, AppHost.instance.context)
                    dialog.dismiss()
                }
                "dumpMemory" -> dumpMemoryInfo()
                "test2" -> {
                    // Casts without checking, so this needs the window's fragment to be a
                    // MainFragment.
                    val mainFragment = fragment as MainFragment
                    mainFragment.getTestController().runTest2()
                    dialog.dismiss()
                }
                "cleanLandscapeCache" -> {
                    menu.clearLandscapeCache()
                    dialog.dismiss()
                }
                "newLandscapesGuide" -> {
                    dialog.dismiss()
                    if (fragment is MainFragment) {
                        fragment.getTestController().showNewLandscapesGuide()
                    }
                }
                "gc" -> Runtime.getRuntime().gc()
                "rainNotification" -> {
                    AppHost.instance.rainNotificationController.runTestCheck()
                    dialog.dismiss()
                }
                "valreFenNotification" -> {
                    AppHost.instance.widgetUpdater.runManualCheck()
                    dialog.dismiss()
                }
                "dumpSpriteTree" -> {
                    dumpSpriteTree()
                }
                "dumpOptions" -> {
                    dumpOptions()
                }
                "oldLandscapeOrganizer" -> {
                    (fragment as TvFragment).openOrganizer(null)
                }
            }
        }

        private fun dumpMemoryInfo() {
            // Collects first, so the logged memory figures follow a collection request.
            System.gc()
            Logger.log(Platform.memoryInfo())
        }

        private fun dumpOptions() {
            menu.win.preloadCallbacks.add { Logger.log(YoModel.options.toString()) }
        }

        private fun dumpSpriteTree() {
            menu.win.preloadCallbacks.add {
                // Throws inside the callback if the stage does not exist when it runs.
                val hub = menu.win.glView.pixiStage
                    ?: throw IllegalStateException("Required value was null.")
                val text: String = DisplayUtil.describe(hub)
                Logger.log(text)
            }
        }
    }

    /**
     * A function object for preloadCallbacks: when invoked it dismisses the splash and then the
     * debug menu.
     */
    private class TimeSwipeTutorialAction(private val menu: DebugMenuDialog, private val dialog:AlertDialog) : () -> Unit {
        override fun invoke() {
            menu.win.getSplashController().dismissSplash()
            dialog.dismiss()
        }
    }
}
