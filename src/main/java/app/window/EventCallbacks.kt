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
)
