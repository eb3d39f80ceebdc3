// Stand-in for the DragonBones runtime's bone transform (an outside skeletal-animation engine that
// no registry serves): the bone's rest offset, scale and skew.
package dragonBones.geom

class Transform {
    var x = 0f
    var y = 0f
    var scaleX = 1f
    var scaleY = 1f
    var skewX = 0f
    var skewY = 0f
}
