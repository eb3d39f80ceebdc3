package app.hud

import app.ui3.LandscapePanel

/** The info flow's tile of the current landscape: its loading progress, and retry on an error. */
class CurrentTile(screen: LandscapeHudView) : LandscapePanel(screen.landscapeHost)
