package app.hud

/** The HUD's restore-landscape-view button controller: RestoreViewController. */
typealias RestoreLandscapeViewButtonController = RestoreViewController
