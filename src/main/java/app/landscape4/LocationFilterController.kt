package app.landscape4

import app.i18n.localize
import app.organizer.LocationFilterState
import app.state3.AlertInfo
import app.state3.CodedTitle
import rs.lib.mp.event.StateSignal

class LocationFilterController {
  private var selectedIndex = 0
  private var onApplied: (() -> Unit)? = null
  @JvmField
  var locationName: String = ""
  @JvmField
  var locationFilterEnabled: Boolean = false
  @JvmField
  val filterState: StateSignal<LocationFilterState> = StateSignal(LocationFilterState())
  @JvmField
  val selectionState: StateSignal<AlertInfo> = StateSignal(AlertInfo(false))
  @JvmField
  var selectionChanged = false
  @JvmField
  var selectionMade = false

  private fun createOptions(): Array<CodedTitle> =
    arrayOf(locationName, localize("Everywhere I go")).mapIndexed { i, s ->
      CodedTitle(i, s)
    }.toTypedArray()

  private fun createFilterState(): LocationFilterState = LocationFilterState().apply {
    enabled = locationFilterEnabled
    if (enabled) {
      label = selectedLabel()
    }
  }

  private fun selectedLabel(): String {
    val options = createOptions()
    val selected = options[1]
    val option = if (selectedIndex == 0) options[0] else selected
    return option.title
  }

  private fun publishFilterState() {
    val s = createFilterState()
    // The label is set here even when the filter is disabled, unlike createFilterState on its own.
    s.label = selectedLabel()
    filterState.set(s)
  }

  fun reset() {
    filterState.clear()
    selectionState.clear()
    onApplied = null
  }

  fun commit() {
    publishFilterState()
    onApplied = null
  }

  fun selectOption(index: Int) {
    // Requires startSelection to have run, or a null dialog state throws. An unlocked dialog
    // closes and fires the callback; a locked one stays open and records a changed index, so with
    // 0 selected, index 1 sets selected to 1.
    val result = checkNotNull(selectionState.get())
    val lastSelected = result.selected
    val isChanged = lastSelected != index
    selectionChanged = isChanged
    setSelectedIndex(index)
    selectionMade = true
    val autoClose = !result.locked
    if (autoClose) {
      result.open = false
    }
    if (!autoClose && isChanged) {
      result.selected = index
    }
    selectionState.set(result)
    if (autoClose) {
      val callback = onApplied
      if (callback != null) {
        callback()
        onApplied = null
      }
    }
  }

  fun confirmSelection() {
    val result = checkNotNull(selectionState.get())
    val selected = result.selected
    result.open = false
    selectionState.set(result)
    // Compared before setSelectedIndex overwrites the old index.
    selectionChanged = selectedIndex != selected
    setSelectedIndex(selected)
    val callback = onApplied
    if (callback != null) {
      callback()
      onApplied = null
    }
  }

  fun startSelection() {
    val result = AlertInfo()
    result.open = true
    result.locked = false
    result.selected = selectedIndex
    result.options = createOptions()
    selectionState.set(result)
  }

  fun refresh() {
    publishFilterState()
  }

  fun setSelectedIndex(index: Int) {
    selectedIndex = index
    publishFilterState()
  }

  fun getSelectedIndex(): Int = selectedIndex

  companion object {

  }
}
