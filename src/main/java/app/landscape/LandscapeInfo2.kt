/*
 * Mutable holder for the URI string and landscape id that parse fills in.
 */
package app.landscape

internal class LandscapeInfo2 {
    var uri: String = ""
    var landscapeId: String = ""
}
