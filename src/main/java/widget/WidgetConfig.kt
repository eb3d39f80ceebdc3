/*
 * Holds the appearance settings shared by home-screen widgets, plus the placed widgets, kept both
 * in an ordered list and in an id-keyed SparseArray for direct lookup. addWidget, removeWidget and
 * markChanged only set a dirty flag, and changeNotifier listeners hear of it once flushChanges
 * runs; loadFromJson dispatches on its own. loadFromJson and saveToJson use the same keys, and
 * clone copies every setting into new containers that still share the same WidgetInfo objects.
 */
package widget

import android.content.Context
import android.os.Build
import android.util.SparseArray
import app.util3.Utils
import app.event.Signal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import app.util4.isDarkTheme
import widget.WidgetInfo
import app.widget.WidgetProviderTypes

class WidgetConfig : Cloneable {
  @JvmField var boldFont = false

  /**
   * The int values are what saveToJson writes under "theme"; loadFromJson maps the stored int back
   * through WidgetProviderTypes.
   */
  enum class ThemeMode(@JvmField val value: Int) {
    THEME_LIGHT(0),
    THEME_DARK(1),
    THEME_CUSTOM(2),
    THEME_DARK_COLOR(3),
    THEME_DEVICE(4)
  }

  val changeNotifier = Signal<Any?>()
  /**
   * The list and the SparseArray must stay in step; addWidget, removeWidget and loadFromJson each
   * update both.
   */
  private var widgetInfoList = ArrayList<WidgetInfo>()
  private var idToInfo = SparseArray<WidgetInfo>()
  /**
   * Set once any widget is added and persisted under "wasCreated".
   */
  private var wasCreated = false
  /**
   * Dirty flag, cleared by flushChanges.
   */
  private var changed = false

  val widgetInfos: List<WidgetInfo> get() = widgetInfoList

  /**
   * configured overall alpha
   */
  var backgroundAlpha = 0.4f
    set(value) {
      if (field == value) return
      field = value
    }

  /**
   * configured icon set
   */
  var iconSet: String = "shape"
    set(value) {
      if (Utils.equalsNullSafe(field, value)) return
      field = value
    }

  /**
   * API 31 (S) and newer follow the device theme by default; older versions start dark.
   */
  @JvmField var theme=defaultTheme()

  private fun defaultTheme(): ThemeMode {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ThemeMode.THEME_DEVICE else ThemeMode.THEME_DARK
  }

  @JvmField var backgroundColor = -0xFDE6D2
  @JvmField var textColor = -0x1

  @JvmField var roundedCorners = true

  @JvmField var showControls = true

  /**
   * There is no duplicate check: adding the same id twice leaves two list entries, while the
   * SparseArray keeps only the later one.
   */
  fun addWidget(widgetInfo: WidgetInfo) {
    widgetInfoList.add(widgetInfo)
    idToInfo.put(widgetInfo.id, widgetInfo)
    wasCreated = true
    markChanged()
  }

  /**
   * Dispatches once per batch of changes; calling it again without a new markChanged does nothing.
   */
  fun flushChanges() {
    if (!changed) return
    changed = false
    changeNotifier.dispatch(null)
  }

  /**
   * The containers are new, but the WidgetInfo elements are shared with the original. The pending
   * changed flag is copied, while the clone gets its own changeNotifier with no listeners.
   */
  public override fun clone(): WidgetConfig {
    val result = WidgetConfig()
    result.widgetInfoList = ArrayList(widgetInfos)
    result.idToInfo = idToInfo.clone()
    result.backgroundAlpha = backgroundAlpha
    result.iconSet = iconSet
    result.wasCreated = wasCreated
    result.changed = changed
    result.showControls = showControls
    result.textColor = textColor
    result.backgroundColor = backgroundColor
    result.theme = theme
    result.roundedCorners = roundedCorners
    result.boldFont = boldFont

    return result
  }

  /**
   * Under THEME_DEVICE the configured iconSet is ignored: a dark system theme yields "shape" and a
   * light one yields "color".
   */
  fun resolveIconSet(context: Context): String {
    return if (theme == ThemeMode.THEME_DEVICE) {
      if (context.isDarkTheme) "shape" else "color"
    } else iconSet
  }

  /**
   * Merges into the current state rather than replacing it. Widgets are appended to the existing
   * list, and absent keys keep their current values, except backgroundAlpha, wasCreated and
   * boldFont, which fall back to defaults.
   */
  fun loadFromJson(parentMap: JsonObject?) {
    if (parentMap == null) return

    // Both colours are read only when "theme" is present; a missing colour key then falls back to
    // -0x1.
    if (parentMap.containsKey("theme")) {
      theme = WidgetProviderTypes.getProviderType(JsonHelper.getIntOr(parentMap, "theme", defaultTheme().value))
      textColor = JsonHelper.getIntOr(parentMap, "textColor", -0x1)
      backgroundColor = JsonHelper.getIntOr(parentMap, "backgroundColor", -0x1)
    }

    wasCreated = JsonHelper.getBooleanOr(parentMap, "wasCreated", false)

    backgroundAlpha = 0.4f
    if (parentMap.containsKey("backgroundAlpha")) {
      backgroundAlpha = JsonHelper.getFloatOr(parentMap, "backgroundAlpha", 0.4f)
    }

    if (parentMap.containsKey("iconSet")) {
      iconSet = checkNotNull(JsonHelper.getStringOr(parentMap, "iconSet", "shape"))
    }

    if (parentMap.containsKey("showControls")) {
      showControls = JsonHelper.getBooleanOr(parentMap, "showControls", true)
    }

    boldFont = JsonHelper.getBooleanOr(parentMap, "boldFont", false)

    // Without a "widget" array the method returns here, so roundedCorners is not read and
    // changeNotifier is not dispatched.
    val list = JsonHelper.getArray(parentMap, "widget") ?: return
    for (element in list) {
      // Each element is cast to JsonObject, so a non-object entry throws ClassCastException.
      val info = WidgetInfo.fromJson(element as JsonObject)
      idToInfo.put(info.id, info)
      widgetInfoList.add(info)
    }

    if (parentMap.containsKey("roundedCorners")) {
      roundedCorners = JsonHelper.getBooleanOr(parentMap, "roundedCorners", true)
    }

    // Fires regardless of the changed flag and leaves that flag as it was.
    changeNotifier.dispatch(null)
  }

  /**
   * For an unknown id the lookup yields null and nothing is removed, yet the config is still
   * marked changed.
   */
  fun removeWidget(appWidgetId: Int) {
    val widgetInfo = idToInfo.get(appWidgetId)
    widgetInfoList.remove(widgetInfo)
    idToInfo.remove(appWidgetId)
    markChanged()
  }

  /**
   * Writes every setting unconditionally, so "theme" is always present for loadFromJson to read
   * the colours back. Widgets go under "widget" as an array of objects in list order.
   */
  fun saveToJson(parentMap: MutableMap<String, JsonElement>) {
    JsonHelper.putInt(parentMap, "theme", theme.value)
    JsonHelper.putInt(parentMap, "textColor", textColor)
    JsonHelper.putInt(parentMap, "backgroundColor", backgroundColor)

    JsonHelper.putBoolean(parentMap, "wasCreated", wasCreated)

    JsonHelper.putDouble(parentMap, "backgroundAlpha", backgroundAlpha.toDouble())

    JsonHelper.putString(parentMap, "iconSet", iconSet)

    JsonHelper.putBoolean(parentMap, "showControls", showControls)

    JsonHelper.putBoolean(parentMap, "roundedCorners", roundedCorners)

    JsonHelper.putBoolean(parentMap, "boldFont", boldFont)

    val widgetJsonList = ArrayList<JsonElement>()
    for (widgetInfo in widgetInfos) {
      val widgetJsonObject = LinkedHashMap<String, JsonElement>()
      widgetInfo.writeTo(widgetJsonObject)
      widgetJsonList.add(JsonObject(widgetJsonObject))
    }
    parentMap["widget"] = JsonArray(widgetJsonList)
  }

  fun getWidgetInfo(appWidgetId: Int): WidgetInfo? {
    return idToInfo.get(appWidgetId)
  }

  /**
   * Only sets the flag; listeners are notified on the next flushChanges.
   */
  fun markChanged() {
    changed = true
  }
}
