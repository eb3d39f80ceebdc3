package app.util4;

import androidx.documentfile.provider.DocumentFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for querying files or directories inside a document tree.
 */
public class FileTreeSearch {

    /**
     * Helper function to find files or directories in a directory inside a document tree.
     *
     * @param root  The directory in which to find the file or directory (non-recursive).
     * @param name  File or directory name.
     * @param isDir Whether to find a file or a directory.
     * @return The found entry or return null if it doesn't exist.
     */
    private static DocumentFile findEntry(final DocumentFile root, final String name, final boolean isDir) {
        // Try to find the exact file or directory in the document tree
        DocumentFile entry = root.findFile(name);
        // The direct lookup is tried first. The loop below is only a fallback.
        if (entry != null)
            return entry;

        // If the exact entry can't be found, iterate over all files and directories, and compare the names and return the first match
        for (DocumentFile file : root.listFiles()) {
            // Both the entry's name and the given name are lowercased before comparing.
            if (file.isDirectory() == isDir && file.getName().toLowerCase().equals(name.toLowerCase()))
                return file;
        }

        return null;
    }

    /**
     * Get all files in a directory with the specific extension.
     *
     * @param directory Directory whose entries are searched (non-recursive).
     * @param extension The extension to look for, should not start with a dot.
     * @return List of found files.
     */
    public static List<DocumentFile> listByExtension(final DocumentFile directory, final String extension) {
        final List<DocumentFile> foundFiles = new ArrayList<>();
        final DocumentFile[] allFiles = directory.listFiles();
        // A null listing yields an empty list, never null.
        if (allFiles == null)
            return foundFiles;

        // Matching on the dotted suffix means a file named exactly "txt" does not match "txt".
        final String extensionWithPoint = "." + extension;
        for (int i = 0; i < allFiles.length; i++) {
            final DocumentFile file = allFiles[i];
            if (file.isDirectory() || !file.isFile())
                continue; /* Only plain files are considered. */
            if (file.getName().endsWith(extensionWithPoint))
                foundFiles.add(file);
        }

        return foundFiles;
    }

    /**
     * Finds a file or directory with the given name in a directory of a document tree.
     *
     * @param root The directory in which to find the file or directory (non-recursive).
     * @param name Name of the file or directory.
     * @return The found file or directory. It will be created when it doesn't exist.
     */
    public static DocumentFile findByName(final DocumentFile root, final String name) {
        // Try to find the exact file or directory in the document tree
        DocumentFile file = root.findFile(name);
        if (file != null)
            return file;

        // If the exact file can't be found, iterate over all files and directories, exclude files and compare the names
        for (DocumentFile dir : root.listFiles()) {
            // Takes the first match in listing order.
            if (dir.isDirectory() && dir.getName().toLowerCase().equals(name.toLowerCase())) {
                file = dir;
                break;
            }
        }

        // If a file or directory was found, return it, otherwise create it
        if (file != null)
            return file;
        else
            return root.createDirectory(name);
    }

    /**
     * Finds a file with the given name in a directory of a document tree.
     *
     * @param root Directory in which to find the file (non-recursive).
     * @param name Name of the file without a path.
     * @return File if it exists, null otherwise.
     */
    public static DocumentFile findFileByName(final DocumentFile root, final String name) {
        return findEntry(root, name, false);
    }

    /**
     * Finds a directory with the given name in a directory of a document tree.
     *
     * @param root Directory in which to find the directory (non-recursive).
     * @param name Single path, one directory name only.
     * @return Directory if it exists, null otherwise.
     */
    public static DocumentFile findDirectoryByName(final DocumentFile root, final String name) {
        return findEntry(root, name, true);
    }
}
