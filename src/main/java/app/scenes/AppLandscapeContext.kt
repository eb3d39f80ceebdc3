package app.scenes

import landscape.LandscapeContext
import rs.lib.mp.pixi.MpPixiRenderer
import sound.SoundManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The landscape context of a landscape the app shows on its own renderer (the photo editor's
 * preview): the renderer, the moment it shows and its sounds.
 */
class AppLandscapeContext(renderer: MpPixiRenderer, momentModel: MomentModel, soundManager: SoundManager) :
    LandscapeContext(renderer, momentModel, soundManager)
