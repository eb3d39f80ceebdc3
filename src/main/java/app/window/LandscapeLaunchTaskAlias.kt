package app.window

/** The launch task handed to LandscapeHudView.initialize. */
typealias LandscapeLaunchTaskAlias = LandscapeLaunchTask
