@file:JvmName("Actor2dAccessors")

package rs.lib.mp.gl.actor

// Accessor-style forms (setWorldX(v), getDirection(), ...) of the actors' properties, for the
// Kotlin callers that use them, as DisplayObjectAccessors does for display objects.

fun Actor2d.getWorldX(): Float = worldX
fun Actor2d.setWorldX(value: Float) { worldX = value }
fun Actor2d.setWorldY(value: Float) { worldY = value }
fun Actor2d.setDirection(value: Int) { direction = value }
fun Actor2d.getDirectionSign(): Int = directionSign
