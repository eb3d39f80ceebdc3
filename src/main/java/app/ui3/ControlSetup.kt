package app.ui3

import layout.LayoutContainer

/** The setup of one kind of control: configure gives a control its skins, fonts and sizes. */
abstract class ControlSetup {
    abstract fun configure(control: LayoutContainer)
}
