package app.sound

/** Gives a sound's pan (-1 left .. 1 right) each time it is played, e.g. from its source's place. */
fun interface VolumeSource {
    fun run(): Float
}
