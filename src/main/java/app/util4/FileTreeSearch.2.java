package app.util4;

import java.util.ArrayList;
import java.util.List;

import documentfile.DocumentFile;

public class FileTreeSearch {
    private static DocumentFile findEntry(DocumentFile file, String fileName, boolean isFile) {
        // Direct lookup first.
        DocumentFile found = file.findFile(fileName);
        if (found != null) return found;

        // Fall back to a case-insensitive scan of the children.
        DocumentFile[] files = file.listFiles();
        for (DocumentFile f: files) {
            // Names are compared ignoring case. A child with a null name would throw.
            if (f.isFile() == isFile && f.getName().equalsIgnoreCase(fileName)) {
                return f;
            }
        }
        return null;
    }

	/**
	 * Passes true for isFile, so the scan fallback matches only file entries.
	 */
	public static DocumentFile findFileByName(DocumentFile file, String fileName) {
        return findEntry(file, fileName, true);
    }

	public static DocumentFile findDirectoryByName(DocumentFile rootDocumentFile, String dirName) {
        // Passes false for isFile, so the scan fallback matches only non-file entries.
        return findEntry(rootDocumentFile, dirName, false);
	}

	public static List<DocumentFile> listByExtension(DocumentFile file, String extension) {
        List<DocumentFile> files = new ArrayList<DocumentFile>();

        DocumentFile[] elements = file.listFiles();
        // A null listing yields an empty list rather than throwing.
        if (elements == null) return files;

        // For extension "pdf" this matches names ending in ".pdf"; the match is case-sensitive.
        String endsWith = "." + extension;
        for (DocumentFile element: elements) {
            if (element.isDirectory()) continue;
            if (element.isFile()) {
                if (element.getName().endsWith(endsWith)) {
                    files.add(element);
                }
            }
        }

        return files;
	}

    public static DocumentFile findByName(DocumentFile file, String fileName) {
        DocumentFile resultFile;

        // Direct lookup first.
        resultFile = file.findFile(fileName);
        if (resultFile != null) return resultFile;

        // Fall back to a case-insensitive scan of the child directories.
        DocumentFile[] files = file.listFiles();
        // Unlike listByExtension, a null listing here would throw.
        for (DocumentFile f: files) {
            if (f.isDirectory() && f.getName().equalsIgnoreCase(fileName)) {
                resultFile = f;
                break;
            }
        }
        if (resultFile != null) return resultFile;

        // Not found, create the directory.
        return file.createDirectory(fileName);
    }
}
