package app.hud

/** The phone HUD's live button controller, under the name the phone screen uses. */
typealias Group = LiveButtonController
