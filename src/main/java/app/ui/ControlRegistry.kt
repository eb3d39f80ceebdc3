package app.ui

import app.ui3.ControlSetup
import controls.SetupRegistry
import kotlin.reflect.KClass

/**
 * Registers the setup that a screen's skins give controls of a class.
 */
object ControlRegistry {
    fun register(registry: SetupRegistry, setup: ControlSetup, type: KClass<*>) = registry.addSetup(setup, type)
}
