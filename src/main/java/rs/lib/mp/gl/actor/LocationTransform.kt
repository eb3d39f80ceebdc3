package rs.lib.mp.gl.actor

/** Where an actor stands in its area; actors accept one but keep their own world coordinates. */
class LocationTransform
