// Stand-in for the DragonBones runtime's reader of binary skeleton data (an outside skeletal-animation
// engine that no registry serves): it gives the plain skeleton data of the stand-in engine; the
// engine's bone and animation tables are not rebuilt.
package dragonBones.objects.fb

import dragonBones.objects.DragonBonesData

object DragonBonesDataParser {
    fun parseSkeletonData(native: Any?): DragonBonesData = DragonBonesData()
}
