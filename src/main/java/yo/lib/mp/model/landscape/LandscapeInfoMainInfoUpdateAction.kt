/*
 * Copies sentInfo into the main info and flags the resulting delta as a thread copy, which
 * LandscapeInfoMainInfoChangeListener then skips.
 */
package yo.lib.mp.model.landscape

internal class LandscapeInfoMainInfoUpdateAction(private val info: LandscapeInfo, private val sentInfo: LandscapeInfo) : () -> Unit {
    override fun invoke() {
        info.mainInfo.setContent(sentInfo)
        info.mainInfo.delta?.isThreadCopy = true
    }
}
