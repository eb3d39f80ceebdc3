/*
 * Applies the main model's info as the fragment's location unless the fragment is disposed; throws
 * IllegalStateException when that info is null.
 */
package app.landscape

class ApplyMainInfoAction(private val fragment: MainFragment) : Function0<Unit> {
    override fun invoke() {
        if (fragment.isDisposed) return
        val mainInfo = checkNotNull(fragment.win.landscapeManager.mainModel.mainInfo)
        fragment.setMainLocation(mainInfo)
    }
}
