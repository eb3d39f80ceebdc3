package app.hud

/** The controller of a HUD menu button; the screens that have one keep it in menuButtonController. */
class MenuButtonController
