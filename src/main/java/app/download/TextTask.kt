/*
 * Base for tasks that fetch text from url; text holds the result once it is loaded.
 */
package app.download

abstract class TextTask(
  url: String,
) : NetworkTask(url) {
  var text: String? = null
}
