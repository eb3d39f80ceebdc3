/*
 * Pushes the landscape onto the back stack only while the fragment is live and the id differs from
 * the main model's resolved id, so repeats are skipped.
 */
package app.landscape

class SelectMainIfChangedAction(private val fragment: MainFragment, private val landscapeId: String) : Function0<Unit> {
    override fun invoke() {
        if (fragment.isDisposed) return
        if (fragment.win.landscapeManager.mainModel.mainResolvedId == landscapeId) return
        fragment.backStackController.pushLandscape(landscapeId)
    }
}
