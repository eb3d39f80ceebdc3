/*
 * Builds one shader program from a single asset file: the vertex part comes before the first [FS]
 * marker and the fragment part after it. The constructor reads the file and expands #include
 * directives relative to the file's folder. compile() then adds macro defines and a version
 * header, and recompile() creates, compiles, links and assigns samplers. Failures are logged and
 * sent to CrashReporter and leave isLinked false, which ParticleSystem checks before use. The set
 * methods write uniforms of the current program, so bind() comes first.
 */
package app.render

import app.core2.Config
import app.core2.CrashReporter
import app.core2.logError
import rs.lib.mp.file.FileLoader
import rs.lib.mp.pixi.MpPixiRenderer

class ShaderProgram(val renderer: MpPixiRenderer, val filePath: String, macros: Set<String>) {
    // attrib locations
    private val attributeCount = 8

    private val textureCount = 8

    private var programId = 0
    var isLinked = false
        private set
    private var infoLog: String? = null
    private var vertexSource = ""
    private var fragmentSource = ""
    var macros: Set<String> = macros
        private set
    /**
     * Each macro is followed by a space, so {A, B} gives "A B "; it feeds the crash reports.
     */
    val macrosText: String get() {
        var result = ""
        for (macro in macros) result += "$macro "
        return result
    }

    init {
        val data = FileLoader.readText("assets://$filePath")
        if (data == null) {
            logError("Can't find shader file: $filePath")
            CrashReporter.setString("fileName", filePath)
            CrashReporter.recordException(IllegalStateException("Can't find shader file"))
        } else {
            // With a limit of 2 the text splits only at the first [FS]. A file without the marker
            // yields one piece and is never compiled, leaving programId 0.
            val fileData = Regex("\\[FS]").split(data, 2).toTypedArray()
            if (fileData.size == 2) {
                val dirName = filePath.substringBeforeLast('/', "")

                vertexSource = resolveIncludes(fileData[0], dirName)
                fragmentSource = resolveIncludes(fileData[1], dirName)

                compile(macros)
            }
        }
    }

    /**
     * Walks up one folder from base for each leading ../ in file. Example: base shaders/fx with
     * ../lib/noise.glsl gives shaders/lib/noise.glsl; a leading / is dropped, so the file still
     * joins base.
     */
    private fun resolvePath(base: String, file: String): String {
        var b = base.trimEnd('/')
        var f = file.trimStart('/')

        while (f.startsWith("../")) {
            f = f.substring(3)

            val i = b.lastIndexOf('/')
            b = if (i == -1) "" else b.substring(0, i)
        }

        return if (b.isEmpty()) f else "$b/$f"
    }

    /**
     * Each pass replaces the first #include <name>, through its closing >, with that file's text
     * and rescans from the start, so includes inside included files expand too. A missing file
     * stops the loop and leaves that directive and later ones in place.
     */
    private fun resolveIncludes(str: String, dirName: String): String {
        var str = str
        var incKey = ""
        while (true) {
            incKey = "#include"
            val keyStart = str.indexOf(incKey)
            if (keyStart == -1)
                break

            val fileNameStart = str.indexOf('<', keyStart) + 1
            val fileNameEnd = str.indexOf('>', fileNameStart)
            incKey = str.substring(fileNameStart, fileNameEnd)
            incKey = resolvePath(dirName, incKey)

            val data = FileLoader.readText("assets://$incKey")
            if (data == null) {
                logError("Preprocessor: Can't find shader file: $incKey")
                CrashReporter.setString("fileName", incKey)
                CrashReporter.recordException(IllegalStateException("Preprocessor: Can't find shader file"))
                break
            }

            str = str.replaceRange(keyStart, fileNameEnd + 1, data).toString()
        }
        return str
    }

    private fun compileShader(type: Int, source: String): Boolean {
        var success = true

        val status = IntArray(1)

        val shader = GL.createShader(type)
        GL.shaderSource(shader, source)
        GL.compileShader(shader)

        GL.getShaderiv(shader, GL.COMPILE_STATUS, status, 0)
        if (status[0] != GL.TRUE) {
            val log = GL.getShaderInfoLog(shader)
            infoLog = log
            logError((if (type == GL.VERTEX_SHADER) "Vertex" else "Fragment")
                    + " shader \"$filePath\" compilation failed:")
            logError(log)

            CrashReporter.setBoolean("isGlContextBound", renderer.isContextReady())
            CrashReporter.setString("fileName", filePath)
            CrashReporter.setString("macros", macrosText)
            CrashReporter.setString("errorLog", log)
            CrashReporter.recordException(IllegalStateException("Shader compilation failed"))

            success = false
        }

        // The shader is attached whether or not it compiled, then flagged for deletion; an
        // attached shader stays alive until its program is deleted.
        GL.attachShader(programId, shader)
        GL.deleteShader(shader)

        return success
    }

    private fun recompile(vertexSource: String, fragmentSource: String) {
        if (Config.debugMode) GL.checkError("before Shader.recompile()")

        // Frees any earlier program and clears isLinked before the rebuild, so the old id is not
        // left in use if the rebuild fails.
        deleteProgram()

        programId = GL.createProgram()

        var fail = !compileShader(GL.VERTEX_SHADER, vertexSource)
        // attrib0..attrib7 are bound to locations 0..7 before linking, when such bindings take
        // effect; these are the indices ParticleSystem and ScreenQuad enable.
        for (i in 0 until attributeCount)
            GL.bindAttribLocation(programId, i, "attrib$i")
        if (!compileShader(GL.FRAGMENT_SHADER, fragmentSource))
            fail = true

        val status = IntArray(1)

        GL.linkProgram(programId)
        GL.getProgramiv(programId, GL.LINK_STATUS, status, 0)
        if (status[0] != GL.TRUE) {
            // A compile error has already been reported, so link failures are reported only when
            // both shaders compiled.
            if (!fail) {
                val infoLog = GL.getProgramInfoLog(programId)
                logError("Shader $filePath linkage failed:")
                logError(infoLog)

                CrashReporter.setString("fileName", filePath)
                CrashReporter.setString("macros", macrosText)
                CrashReporter.recordException(IllegalStateException(infoLog))
            }
            GL.deleteProgram(programId)
            programId = 0
            return
        }

        bind()
        // Samplers named tex0..tex7 are fixed once to texture units 0..7, so callers only need to
        // bind textures to the numbered units.
        for (i in 0 until textureCount) {
            val loc = GL.getUniformLocation(programId, "tex$i")
            if (loc >= 0) GL.uniform1i(loc, i)
        }
        GL.useProgram(0)

        // Reaching this line means the link succeeded, so this is false only when a shader failed
        // to compile.
        isLinked = !fail

        if (Config.debugMode) GL.checkError("Shader.recompile()")
    }

    private fun getUniformLocation2(name: String): Int {
        val loc = GL.getUniformLocation(programId, name)
        // A missing name gives -1, which the set methods pass on, and uniform writes at location
        // -1 are ignored.
        if (Config.debugMode && loc < 0)
            logError("getUniformLocation(): Uniform \"$name\" isn't valid for \"$filePath\"")
        return loc
    }

    fun bind() {
        GL.useProgram(programId)

        if (Config.debugMode) GL.checkError("Shader.bind()")
    }

    fun compile(macros: Set<String>) {
        this.macros = macros

        val res = arrayOf(
            vertexSource,
            fragmentSource
        )
        // The defines go in first and the version line is prepended last, so #version ends up on
        // the first line. Example: macros {INIT} with glVersion 3 give a vertex source that starts
        // with #version 300 es, then the attribute and varying defines, then #define INIT.
        var macroStr = ""
        for (macro in macros)
            macroStr += "#define $macro\n"
        res[0] = macroStr + res[0]
        res[1] = macroStr + res[1]

        if (renderer.glVersion == 3) {
            res[0] = "#define attribute in\n#define varying out\n" + res[0]
            res[1] = "#define varying in\n#define gl_FragColor fragData_0\n" + res[1]

            res[0] = "#version 300 es\n" + res[0]
            res[1] = "#version 300 es\n" + res[1]
        } else {
            // For version 100, only the fragment source maps texture and textureLod to texture2D.
            res[1] =
                "#define texture texture2D\n#define textureLod texture2D\n" + res[1]

            res[0] = "#version 100\n" + res[0]
            res[1] = "#version 100\n" + res[1]
        }

        recompile(res[0], res[1])
    }

    fun deleteProgram() {
        // A repeat call finds programId 0 and only clears isLinked; ShaderCache calls this when
        // the last reference goes.
        if (programId != 0)
            GL.deleteProgram(programId)
        programId = 0
        isLinked = false
    }

    fun setFloat(name: String, value: Float) {
        GL.uniform1f(getUniformLocation2(name), value)
    }

    /** A whole number too large for an int uniform's callers, passed as a float. */
    fun setLong(name: String, value: Long) = setFloat(name, value.toFloat())

    /**
     * Integer uniforms such as samplers take their values through this call.
     */
    fun setInt(name: String, value: Int) {
        GL.uniform1i(getUniformLocation2(name), value)
    }

    /**
     * count is the number of matrices to upload, and they are not transposed.
     */
    fun setMatrix2(name: String, value: FloatArray, count: Int) {
        GL.uniformMatrix2fv(getUniformLocation2(name), count, false, value, 0)
    }

    fun setMatrix3(name: String, value: FloatArray, count: Int) {
        GL.uniformMatrix3fv(getUniformLocation2(name), count, false, value, 0)
    }

    fun setVector2(name: String, value: FloatArray, length: Int) {
        GL.uniform2fv(getUniformLocation2(name), length, value, 0)
    }

    fun setVector3(name: String, value: FloatArray, length: Int) {
        GL.uniform3fv(getUniformLocation2(name), length, value, 0)
    }

    /**
     * length counts vectors, so value needs 4 floats per vec4, which is what ParticleSystem sends
     * with a length of 1.
     */
    fun setVector4(name: String, value: FloatArray, length: Int) {
        GL.uniform4fv(getUniformLocation2(name), length, value, 0)
    }
}
