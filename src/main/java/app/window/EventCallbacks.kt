package app.window

import rs.lib.mp.RsError

/**
 * Default handlers do nothing, except onClick, messageHandler and stringPairHandler, which throw
 * until replaced; visibleFlag reports false.
 */
class EventCallbacks(
    var onLoad: () -> Unit = {},
    var onShow: () -> Unit = {},
    var onHide: () -> Unit = {},
    var onPause: () -> Unit = {},
    var onDestroy: () -> Unit = {},
    var onReady: () -> Unit = {},
    var onCancel: () -> Unit = {},
    var errorHandler: (RsError) -> Unit = {},
    var visibleFlag: () -> Boolean = { false },
    var onClick: () -> Unit = { TODO() },
    var messageHandler: (message: String) -> Unit = { TODO() },
    var onChange: () -> Unit = {},
    var onUpdate: () -> Unit = {},
    var onEnter: () -> Unit = {},
    var onExit: () -> Unit = {},
    var onTick: () -> Unit = {},
    var indexedHandler: (index: Int, layer: Layer) -> Unit = { _, _ -> },
    var stringPairHandler: (a: String, b: String) -> Unit = { _, _ -> TODO() },
) {
    /**
     * A named callback: `slot { ... }` sets its handler (the window does), `slot()` runs it (the
     * HUD, badges and games do). An unset slot does nothing.
     */
    class Slot0 {
        private var handler: () -> Unit = {}
        operator fun invoke(handler: () -> Unit) { this.handler = handler }
        operator fun invoke() = handler()
    }

    class Slot1<A> {
        private var handler: (A) -> Unit = {}
        operator fun invoke(handler: (A) -> Unit) { this.handler = handler }
        operator fun invoke(a: A) = handler(a)
    }

    class Slot2<A, B> {
        private var handler: (A, B) -> Unit = { _, _ -> }
        operator fun invoke(handler: (A, B) -> Unit) { this.handler = handler }
        operator fun invoke(a: A, b: B) = handler(a, b)
    }

    /** A callback that answers: false until a handler is set. */
    class Query {
        private var handler: () -> Boolean = { false }
        operator fun invoke(handler: () -> Boolean) { this.handler = handler }
        operator fun invoke(): Boolean = handler()
    }

    val onLandscapeButtonClick = Slot0()
    val onSaleButtonClick = Slot0()
    val onWeatherButtonClick = Slot0()
    val onRadarButtonClick = Slot0()
    val onSettingsButtonClick = Slot0()
    val onShareButtonClick = Slot0()
    val onError = Slot1<RsError>()
    val onSpecialScreenRequest = Query()
    val onPelsaLixComplete = Slot0()
    val onHint = Slot1<String>()
    val onPelsaLixRestartRequest = Slot0()
    val onFootballWon = Slot0()
    val onDebugPrecipitationRequest = Slot0()
    val onParallaxQualityRequest = Slot2<Int, IntCallback>()
    val onPortraitOrientationRequest = Slot0()
    val onUserOrientationRequest = Slot0()
    val onAlert = Slot2<String, String>()
    val shareAction = Slot2<String, String>()
    val resumeAction = Slot0()
    val startAction = Slot0()
    val openMenu = Slot0()
    val reportWeather = Slot0()

    /** The egg hunt's hint is shown as the window's hint. */
    fun onEggHintRequest(text: String) = onHint(text)

    /** A tap on the finished egg hunt's badge asks whether to play again. */
    val onPelsaLixFinishedTap get() = onPelsaLixRestartRequest

    /** The football prize is the window's "you won" notice. */
    val prizeAction get() = onFootballWon

    fun reportWeatherAction() = reportWeather
}
