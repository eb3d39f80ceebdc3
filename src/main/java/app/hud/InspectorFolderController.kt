package app.hud

/** The HUD's inspector folder controller: InspectorController. */
typealias InspectorFolderController = InspectorController
