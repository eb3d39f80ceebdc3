package animal

import rs.lib.mp.gl.display.MovieClipVectorSource
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas

/**
 * Builds the clips of a farm animal (role 0 horse, role 1 cow) from its atlas: one movie clip a
 * track, from the regions named "track/frame", named after the track.
 */
object AnimalSourceFactory {
    val TRACK_NAMES = arrayOf(
        "start_walk_left", "start_walk_right", "start_walk_head_down_left", "start_walk_head_down_right",
        "walk_left", "walk_right", "walk_head_down_left", "walk_head_down_right",
        "stop_walk_left", "stop_walk_right", "stop_walk_head_down_left", "stop_walk_head_down_right",
        "head_down", "graze_left", "graze_right", "fall_left", "fall_right",
    )

    /**
     * Tracks with no frames in the atlas are left out.
     */
    fun createSource(role: Int, atlas: TextureAtlas): MovieClipVectorSource {
        val clips = ArrayList<MovieClip>()
        for (name in TRACK_NAMES) {
            val frames = atlas.getSubTextures("$name/")
            if (frames.isEmpty()) continue
            val clip = MovieClip(frames)
            clip.name = name
            clips.add(clip)
        }
        return MovieClipVectorSource(clips.toTypedArray())
    }
}
