package app.hud

/** The HUD view of the landscape screen, under the name LandscapeHudView uses. */
typealias ReportHud = HudView
