// Stand-in for the DragonBones runtime's skeleton data (an outside skeletal-animation engine that no
// registry serves). It holds the scale the loader gives it; the engine's bone and animation tables
// are not rebuilt.
package dragonBones.objects

class DragonBonesData {
    var scale = 1f
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
