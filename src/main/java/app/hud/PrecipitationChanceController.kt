package app.hud

/** The HUD's precipitation chance controller: PrecipitationChance. */
typealias PrecipitationChanceController = PrecipitationChance
