package rs.lib.mp.file

import rs.lib.mp.RsError

/**
 * The text read from a file, or the error that stopped the read.
 */
class FileReadResult(val content: String?, val error: RsError?)
