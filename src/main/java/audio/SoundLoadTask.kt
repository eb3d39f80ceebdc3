package audio

import rs.lib.mp.task.Task2

/** The task that loads a sound clip's data; it finishes once the clip can play. */
abstract class SoundLoadTask : Task2()
