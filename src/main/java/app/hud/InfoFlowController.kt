package app.hud

/** The HUD's info flow controller: InfoFlowControls. */
typealias InfoFlowController = InfoFlowControls
