package yo.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's document storage, whose folder the storage wizard has the user pick
 * (ACTION_OPEN_DOCUMENT_TREE): a folder of this machine served as one document tree, answering the
 * queries, calls (create, rename, delete) and file opens that DocumentFile and DocumentsContract
 * make. A document's id is its path from the folder's parent ("storage", "storage/<app folder>", ...).
 * Set {@link #root}, register it with Robolectric's
 * buildContentProvider(DocumentTreeStub.class).create(DocumentTreeStub.AUTHORITY); {@link #treeUri()}
 * is what the folder picker hands back.
 */
public final class DocumentTreeStub extends ContentProvider {
    public static final String AUTHORITY = "yo.stub.documents";
    public static File root;
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, root.getName());
    }

    private static File file(String id) {
        return new File(root.getParentFile(), id);
    }

    private static void addRow(MatrixCursor cursor, String id) {
        File f = file(id);
        if (!f.exists()) return;
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_DIR_SUPPORTS_CREATE);
        row.add(Document.COLUMN_SIZE, f.length());
        row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document (tree/X/document/ID) or its children (.../children). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String id = DocumentsContract.getDocumentId(uri);
        if ("children".equals(uri.getLastPathSegment())) {
            String[] names = file(id).list();
            if (names != null) for (String name : names) addRow(cursor, id + "/" + name);
        } else {
            addRow(cursor, id);
        }
        return cursor;
    }

    /** DocumentsContract's createDocument, renameDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(uri);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        String newId = null;
        try {
            if ("android:createDocument".equals(method)) {
                newId = id + "/" + name;
                boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                if (dir ? !file(newId).mkdir() : !file(newId).createNewFile()) throw new IllegalStateException("exists: " + newId);
            } else if ("android:renameDocument".equals(method)) {
                newId = id.substring(0, id.lastIndexOf('/') + 1) + name;
                if (!file(id).renameTo(file(newId))) throw new IllegalStateException("not renamed: " + id);
            } else if ("android:deleteDocument".equals(method)) {
                if (!file(id).delete()) throw new IllegalStateException("not deleted: " + id);
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        if (newId != null) out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, newId));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return file(DocumentsContract.getDocumentId(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
