/*
 * Holds a mutable integer code paired with a title string.
 */
package app.state3

class CodedTitle(@JvmField var code: Int, @JvmField var title: String)
