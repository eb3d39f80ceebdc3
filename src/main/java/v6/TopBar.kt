package v6

/** The top bar of the HUD: the phone screen makes it as a DefaultConfig control. */
typealias TopBar = app.hud.DefaultConfig
