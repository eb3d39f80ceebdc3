/*
 * Shared base for URL-based tasks, holding request headers, the manual flag and error details.
 */
package app.download

import rs.lib.mp.task.Task2

abstract class NetworkTask(
  val url: String,
) : Task2() {
  var headers: Map<String, String> = emptyMap()

  // manual download, initiated by user
  var manual = false
  var exception: Exception? = null
  var errorText: String? = null
}
