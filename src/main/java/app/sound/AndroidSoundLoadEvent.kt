package app.sound

import rs.lib.mp.event.Event

/** A SoundPool reports that sample sampleId has loaded; status 0 means success. */
class AndroidSoundLoadEvent(val sampleId: Int, val status: Int) : Event("soundLoad")
