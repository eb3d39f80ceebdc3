package app.state

/** Lifecycle hooks of the search view; holds nothing that outlives the view. */
class SearchViewHelper {
    fun onStop() {}

    fun onDestroy() {}
}
