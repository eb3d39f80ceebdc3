package controls

import app.ui3.ControlSetup
import layout.LayoutContainer
import kotlin.reflect.KClass

/**
 * Control setups by control class and style name. A control takes the setup registered for its own
 * class, else for the nearest superclass; a second setup for the same class and name replaces the
 * first.
 */
abstract class SetupRegistry {
    private val setups = HashMap<String, ControlSetup>()

    fun addSetup(setup: ControlSetup, type: KClass<*>, name: String? = null) {
        setups[key(type.java, name)] = setup
    }

    fun findSetup(control: LayoutContainer, name: String? = null): ControlSetup? {
        var type: Class<*>? = control.javaClass
        while (type != null) {
            setups[key(type, name)]?.let { return it }
            type = type.superclass
        }
        return null
    }

    /** Configures the control with its setup; false when there is none. */
    fun configure(control: LayoutContainer, name: String? = null): Boolean {
        val setup = findSetup(control, name) ?: return false
        setup.configure(control)
        return true
    }

    fun reset() {
        setups.clear()
        onReset()
    }

    protected open fun onReset() {}

    private fun key(type: Class<*>, name: String?) = type.name + "/" + (name ?: "")
}
