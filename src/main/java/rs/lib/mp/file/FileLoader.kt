package rs.lib.mp.file

/** Text files are read by the TextLoader: "assets://" paths from the app's assets, others from disk. */
typealias FileLoader = TextLoader
