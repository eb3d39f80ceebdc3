/*
 * Shares shader programs by reference count, keyed on file path plus an equal macro set. acquire
 * either reuses a matching entry and raises its count, or builds a new program with count 1.
 * release lowers the count and deletes the program when the last reference goes. Example: two
 * acquires give 2, one release gives 1 and returns false, and the next release deletes it and
 * returns true.
 */
package app.render

import rs.lib.mp.pixi.MpPixiRenderer

class ShaderCache() {
    private val items = mutableListOf<Pair<ShaderProgram, Int>>()

    fun acquire(renderer: MpPixiRenderer, filePath: String, macros: Set<String>): ShaderProgram {
        for (i in items.indices) {
            val program = items[i].first
            if (program.filePath == filePath && program.macros == macros) {
                items[i] = items[i].copy(second = items[i].second + 1)
                return items[i].first
            }
        }
        val newProgram = ShaderProgram(renderer, filePath, macros)
        items.add(Pair(newProgram, 1))
        return newProgram
    }

    /**
     * All five of these names forward to acquire, so each call adds a reference that needs its own
     * release.
     */
    fun loadShader(renderer: MpPixiRenderer, filePath: String, macros: Set<String>) = acquire(renderer, filePath, macros)

    fun loadProgram(renderer: MpPixiRenderer, filePath: String, macros: Set<String>) = acquire(renderer, filePath, macros)

    fun createShader(renderer: MpPixiRenderer, filePath: String, macros: Set<String>) = acquire(renderer, filePath, macros)

    fun getProgram(renderer: MpPixiRenderer, filePath: String, macros: Set<String>) = acquire(renderer, filePath, macros)

    fun load(renderer: MpPixiRenderer, filePath: String, macros: Set<String>) = acquire(renderer, filePath, macros)

    fun release(program: ShaderProgram?, deferred: Boolean = false): Boolean {
        if (program == null) return false

        for (i in items.indices) {
            val p = items[i]
            if (p.first.filePath == program.filePath
                && p.first.macros == program.macros) {

                if (p.second == 1) {
                    if (deferred) {
                        // Deferred deletion is queued on the program's renderer to run after
                        // rendering instead of now.
                        p.first.renderer.addPostRenderTask {
                            p.first.deleteProgram()
                        }
                    } else p.first.deleteProgram()
                    items.removeAt(i)
                    return true
                }

                items[i] = items[i].copy(second = items[i].second - 1)
            }
        }

        return false
    }

    fun dispose() = clear()

    /**
     * Drops the entries without deleting their programs.
     */
    fun clear() = items.clear()
}
