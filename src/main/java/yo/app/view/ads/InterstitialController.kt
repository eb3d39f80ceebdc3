package yo.app.view.ads

import ads.InterstitialAdOwner
import app.preload.MainWindowBase
import yo.lib.mp.model.YoModel

/**
 * The interstitial ad of the main window: loaded once the window is ready, shown in place of the
 * splash ad when no native splash ad is loaded.
 */
class InterstitialController(private val win: MainWindowBase) {
    /** The host makes the interstitial owner in the free edition only; other editions show no ads. */
    private val owner: InterstitialAdOwner?
        get() = if (YoModel.isFree) YoModel.ad.interstitialOwner as InterstitialAdOwner else null

    fun start() {
        val owner = owner ?: return
        if (!owner.isReady && !owner.isLoading) {
            owner.load()
        }
    }

    /**
     * Shows the interstitial if one is loaded; the callback runs either way.
     */
    fun showYoInterstitial(callback: Runnable) {
        val owner = owner
        if (owner != null && owner.isReady) {
            owner.show(win.requireActivity())
        }
        callback.run()
    }

    fun dispose() {
    }
}
