package app.hud;

import app.tooltip.Control;

public final class DefaultConfig extends Control {
    public DefaultConfig() {
        // Passes null to the Control constructor, so this config is built with no value of its
        // own.
        super(null);
    }
}
