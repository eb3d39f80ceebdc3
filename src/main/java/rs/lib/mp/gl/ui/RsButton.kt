package rs.lib.mp.gl.ui

/** The GL button that the forecast stage shows: the app's Button2. */
typealias RsButton = Button2
