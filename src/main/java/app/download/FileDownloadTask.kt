/*
 * Base for tasks that save url to destinationPath, exposing resultFile and a manual flag.
 */
package app.download

import rs.lib.mp.file.FileLocation
import rs.lib.mp.task.Task2

abstract class FileDownloadTask(
  val url: String,
  val destinationPath: String,
) : Task2() {
  var resultFile: FileLocation? = null

  var manual = false
}
