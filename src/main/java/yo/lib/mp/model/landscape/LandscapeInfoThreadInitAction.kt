package yo.lib.mp.model.landscape

internal class LandscapeInfoThreadInitAction(
    private val task: LandscapeInfo.ThreadInitTask,
    private val info: LandscapeInfo
) : () -> Unit {
    override fun invoke() {
        // Checked again inside the posted block, since cancellation may happen between posting and
        // running.
        if (task.isCancelled) return

        // Falls back to the village landscape when the id is not in the collection
        val mainInfo = LandscapeInfoCollection.get(info.id)
                ?: LandscapeInfoCollection.get("com.yowindow.village")
                ?: throw IllegalStateException("Required value was null.")
        info.mainInfo = mainInfo

        // The task's thread receives a sealed copy of the main info
        val sentInfo = info.mainInfo.copy()
        sentInfo.seal()
        task.threadController.post {
            if (task.isCancelled) return@post

            info.setContent(sentInfo)
            info.delta?.isThreadCopy = true
            task.done()
        }
        // The listener is added only after the first copy is posted, so later changes follow that
        // initial content.
        info.mainInfo.onChange.addListener(info.onMainInfoChange)
    }
}
