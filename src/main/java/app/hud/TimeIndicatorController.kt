package app.hud

/** The HUD's time indicator controller: MomentViewController. */
typealias TimeIndicatorController = MomentViewController
