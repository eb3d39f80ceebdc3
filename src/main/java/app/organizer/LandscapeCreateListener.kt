/*
 * An event callback for a landscape-creation task. On any event it checks the task, and only after
 * success asks the view model to apply the result for the stored landscape and category, with code
 * 10.
 */
package app.organizer

import rs.lib.mp.event.Event
import rs.lib.mp.task.Task2

class LandscapeCreateListener(
    private val task: Task2,
    private val viewModel: LandscapeOrganizerViewModel,
    private val landscapeId: String,
    private val category: String) : ((Event) -> Unit) {

    override fun invoke(event: Event) {
        if (task.isSuccess()) {
            viewModel.applyResultFor(LandscapeOrganizerViewModel.LandscapeSelection(
                landscapeId,
                category), 10)
        }
    }
}
