package suggestion

import app.state.StateFlags

/** The rows a suggestion list shows. */
interface SuggestionItemsProvider {
    fun getItems(): List<StateFlags>
}
