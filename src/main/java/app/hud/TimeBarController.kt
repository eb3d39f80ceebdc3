package app.hud

/** The time bar controller of the HUD (MomentInfoController holds it). */
typealias TimeBarController = MomentInfoController
