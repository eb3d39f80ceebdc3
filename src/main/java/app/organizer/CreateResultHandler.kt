/*
 * A callable that forwards every create-landscape result to the view model's
 * handleCreateLandscapeResult; invoking it and calling dispatchCreateResult do the same thing.
 */
package app.organizer

class CreateResultHandler(private val viewModel: LandscapeOrganizerViewModel): ((CreateLandscapeResult) -> Unit) {
    override fun invoke(result: CreateLandscapeResult) {
        dispatchCreateResult(result)
    }

    fun dispatchCreateResult(result: CreateLandscapeResult) {
        this.viewModel.handleCreateLandscapeResult(result)
    }
}
