/*
 * Open holder of a mutable integer code and title string that subclasses can extend.
 */
package app.state3

open class TitledCode(@JvmField var code: Int, @JvmField var title: String)
