/*
 * Holds one of three fixed states, 0, 1 or 2, set through companion factories because the
 * constructor is private. ready, loading and error map to 0, 1 and 2. The companion's isState0 and
 * isState1 also create instances rather than test one.
 */
package app.state3

class TriState {

    private val state: Int

    private constructor(state: Int) {
        this.state = state
    }

    val isState2: Boolean
        get() = state == 2

    val isState0: Boolean
        get() = state == 0

    val isState1: Boolean
        get() = state == 1

    companion object {
        fun createState2(): TriState {
            return TriState(2)
        }

        fun createState0(): TriState {
            return TriState(0)
        }

        fun createState1(): TriState {
            return TriState(1)
        }

        fun isState0(): TriState = createState0()

        fun isState1(): TriState = createState1()

        fun ready(): TriState = createState0()
        fun loading(): TriState = createState1()
        fun error(): TriState = createState2()
    }
}
