/*
 * A titled action code with a mutable checked flag, built on TitledCode.
 */
package app.organizer

import app.state3.TitledCode

class MenuAction(code: Int, title: String, var checked: Boolean) : TitledCode(code, title) {
}
