package rs.lib.mp.gl.core

import app.render.Matrix2

/**
 * Four floats x, y, z, w: the same thing as app.render.Matrix2, which is read either as a 2x2
 * matrix or as such a tuple (see the accessors in app/render/VectorAccessors.kt).
 */
typealias Vector4 = Matrix2
