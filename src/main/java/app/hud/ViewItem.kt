package app.hud

/** The phone HUD's time bar controller: MomentInfoController under the name the phone screen uses. */
typealias ViewItem = MomentInfoController
