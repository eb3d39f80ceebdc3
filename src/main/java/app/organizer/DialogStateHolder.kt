/*
 * Wraps a mutable AlertInfo; the empty companion lets extension functions be declared on the class
 * itself.
 */
package app.organizer

import app.state3.AlertInfo

class DialogStateHolder (
    var dialogState: AlertInfo,
) {
    companion object
}
