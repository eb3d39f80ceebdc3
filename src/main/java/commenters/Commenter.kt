/*
 * Mutable row model; login holds the commenter hex, processing marks a running request.
 */
package commenters

class Commenter {
    var login: String = ""
    var name: String = ""
    var processing = false
}
