/*
 * Creates the Android implementations of the abstract download, text and text-post tasks, so
 * callers depend only on the abstract types.
 */
package app.download

object DownloadTaskFactory {
  fun createFileDownloadTask(
    url: String,
    destinationPath: String,
  ): FileDownloadTask = AndroidFileDownloadTask(url, destinationPath)

  fun createTextTask(url: String): TextTask = AndroidTextTask(url)

  fun createPostTextTask(
    url: String,
    text: String,
  ): TextPostTask = AndroidPostTextTask(url, text)
}
