/*
 * Base for tasks that post text to url; response holds the reply, or null.
 */
package app.download

abstract class TextPostTask(
  url: String,
  val text: String,
) : NetworkTask(url) {
  var response: String? = null
}
