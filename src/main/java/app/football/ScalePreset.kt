/*
 * Stores size, spacing, alpha and ratio values chosen by an integer level. The constructor applies
 * level 1, and outside code can change the values only through applyPreset.
 */
package app.football

class ScalePreset {
    var height = 0.0f
        private set
    var width = 0.0f
        private set
    var margin = 0.0f
        private set
    var padding = 0.0f
        private set
    var alpha = 0.0f
        private set
    var level = -1
        private set
    var ratio = Float.NaN
        private set

    init {
        applyPreset(1)
    }

    /**
     * Resets every value to the base set first, then lets later level checks override earlier
     * ones. For example, level 6 passes the >= 3 and >= 4 checks, then goes back to height 1 and
     * width 1 with ratio 0.5. Level 0 or a negative level keeps the base set.
     */
    fun applyPreset(level: Int) {
        this.level = level;
        alpha = 1f
        height = 1f
        width = 1f
        margin = 0.2f
        padding = 1.2f
        ratio = 1f
        if (level == 1) {
            height = 0.9f;
            margin = 0f;
        }
        if (level == 2) {
            margin = 0.2f;
            width = 1f
        }
        if (level >= 3) {
            width = 2f;
            margin = 0.2f;
        }
        if (level >= 4) {
            height = 1.2f;
        }
        if (level == 5) {
            ratio = 2f;
        }
        if (level == 6) {
            ratio = 0.5f;
            height = 1f;
            width = 1f;
        }
        if (level == 7) {
            height = 0.75f;
            ratio = 1f;
        }
        if (level == 8) {
            height = 1.5f;
            margin = 0.4f;
        }
    }

    companion object {}
}
