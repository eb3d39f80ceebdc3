package options

import yo.lib.mp.model.options.Options

/**
 * The app's options.
 */
class AppOptions : Options()
