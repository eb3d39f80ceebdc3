/*
 * At construction, fills the sceneFactories map inherited from LandscapeContext with one factory
 * per landscape id. Each value is a lambda that calls a landscape constructor, so no landscape is
 * built here; each call of a factory builds a new instance. Callers look a landscape up by its id
 * string, and the entries go in during init, so they exist as soon as the constructor returns.
 */
package app.scenes

import app.building.TownLandscape
import app.syvezo.WinterLandscape
import app.hills.SummerLandscape
import app.landscape2.RunwayLandscape
import app.ocean.OceanLandscape
import app.welrivex.StreetLandscape
import app.torvelio.TorveLioLandscape
import sound.SoundManager
import pond.PondLandscape
import rs.lib.mp.pixi.MpPixiRenderer
import scenery.ValleyLandscape
import scenery2.SeasonLandscape
import sky.SkyLandscape
import yo.lib.mp.model.location.moment.MomentModel
import landscape.LandscapeContext

/**
 * All three constructor arguments go straight to LandscapeContext; this class keeps no state of
 * its own beyond the entries it adds.
 */
class ScenePackRegistry(renderer: MpPixiRenderer, momentModel: MomentModel, soundManager: SoundManager) :
    LandscapeContext(renderer, momentModel, soundManager) {
    init {
        // Landscape id -> factory of its landscape
        val map = sceneFactories.map
        map["com.yowindow.village"] = { WinterLandscape() }
        map["com.yowindow.village2"] = { SummerLandscape() }
        map["com.yowindow.sky"] = { SkyLandscape() }
        map["com.yowindow.town"] = { TownLandscape() }
        // These ids don't always match the class names, for example seaside maps to
        // SeasonLandscape and airport to RunwayLandscape.
        map["com.yowindow.seaside"] = { SeasonLandscape() }
        map["com.yowindow.airport"] = { RunwayLandscape() }
        map["com.yowindow.oriental"] = { PondLandscape() }
        map["com.yowindow.valley"] = { ValleyLandscape() }
        // The id names here share no words with the class, so searching by class name won't find
        // this id.
        map["com.yowindow.americana"] = { TorveLioLandscape() }
        map["com.yowindow.station"] = { StreetLandscape() }
        map["com.yowindow.ocean"] = { OceanLandscape() }
    }
}
