/*
 * Keeps MovieClipPlayer tracks under names and shows only the selected one. tracksByName maps each
 * name to its player, and this class adds as a child only the movieClip of the track named by
 * selectedName. addTrack registers players, and selectTrackByName swaps which clip is in the
 * container. clearTracks disposes all players; it runs from doBeforeChildrenDispose, so the tracks
 * are freed before the container's children.
 */
package rs.lib.mp.gl.display

import app.core2.logError
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

class TrackStack(clips: Array<MovieClip>) : DisplayObjectContainer() {
    private var tracksByName = HashMap<String, MovieClipPlayer>()
    private var selectedName: String? = null

    init {
        addClips(clips)
    }

    private fun addClips(clips: Array<MovieClip>) {
        for (clip in clips) {
            addTrack(MovieClipPlayer(clip))
        }
    }

    fun addTrack(track: MovieClipPlayer) {
        // The key is the player's own name, falling back to its clip's name; a track with neither
        // name, or with a name already taken, is logged and skipped.
        val ownerName = track.name ?: track.movieClip.name
        if (ownerName == null) {
            logError("TrackStack.add(), name missing, track.mc=${track.movieClip}")
            return
        }
        if (tracksByName[ownerName] != null) {
            logError("TrackStack.add(), track is already added, name=$ownerName")
            return
        }
        tracksByName.put(ownerName, track)
        // The clip is shown only when this name is already
        // selected.
        if (selectedName == ownerName) {
            this.addChild(track.movieClip)
        }
    }

    val selectedTrack: MovieClipPlayer?
        get() {
            val name = this.selectedName
            return if (name != null) this.tracksByName.get(name) else null
        }

    fun clearTracks() {
        val selTrack = this.selectedTrack
        if (selTrack != null) {
            this.removeChild(selTrack.movieClip)
        }
        // Each player must be disposed on its clip's thread. The first one that is not throws,
        // leaving the map uncleared and the earlier players already disposed.
        for (name in tracksByName.keys) {
            val track = tracksByName[name]
            if (track != null) {
                if (!track.movieClip.threadController.isCurrentThread()) throw IllegalStateException("not an mc thread")
                track.dispose()
            }
        }
        tracksByName.clear()
    }

    fun selectTrackByName(name: String?): MovieClipPlayer {
        if (this.isDisposed) throw IllegalStateException("Disposed")
        // Asking for the current name again returns that track without touching the children; with
        // nothing selected and a null name, the lookup fails and this throws.
        if (this.selectedName == name) return this.tracksByName[this.selectedName] ?: throw IllegalStateException("Required value was null.")
        if (this.selectedName != null) {
            val old = this.tracksByName[this.selectedName] ?: throw IllegalStateException("TrackStack.selectTrackByName(), not found, name=${this.selectedName}")
            // The old track gets setPaused(false) before its clip leaves the container.
            old.setPaused(false)
            this.removeChild(old.movieClip)
        }
        // selectedName is set before the null and lookup checks, so a null or unknown name throws
        // after the old clip has already been removed, leaving that name, or null, selected.
        this.selectedName = name
        if (this.selectedName == null) throw IllegalStateException("name is null")
        val track = this.tracksByName[this.selectedName] ?: throw IllegalStateException("track not found, name=${this.selectedName}")
        this.addChild(track.movieClip)
        return track
    }

    override fun doBeforeChildrenDispose() {
        clearTracks()
    }

    fun getTrackByName(name: String): MovieClipPlayer {
        return findTrackByName(name) ?: throw IllegalStateException("Required value was null.")
    }

    fun findTrackByName(name: String): MovieClipPlayer? {
        return this.tracksByName.get(name)
    }

    fun selectTrack(track: MovieClipPlayer) {
        // Selects by track.name only, so a track stored under its clip's name with a null player
        // name reaches selectTrackByName as null.
        selectTrackByName(track.name)
    }
}
