package app.util4;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;

public class IntentUtils {

    /**
     * Copies only the non-null parts, so fields already on intentToAppend are kept where the
     * original has none. Categories and extras are added to, not replaced.
     */
    public static void copyIntent(Intent originalIntent, Intent intentToAppend) {
        if (originalIntent.getAction() != null)
            intentToAppend.setAction(originalIntent.getAction());
        if (originalIntent.getExtras() != null)
            intentToAppend.putExtras(originalIntent);
        if (originalIntent.getCategories() != null)
            for (String category : originalIntent.getCategories())
                intentToAppend.addCategory(category);
        if (originalIntent.getType() != null)
            intentToAppend.setType(originalIntent.getType());
        if (originalIntent.getData() != null && originalIntent.getType() != null)
            intentToAppend.setDataAndType(originalIntent.getData(), originalIntent.getType());
        else if (originalIntent.getData() != null)
            intentToAppend.setData(originalIntent.getData());
    }


    /**
     * Creates a new {@link Intent} that opens up Android's document browser and allows to open
     * application and image files, restricted to openable files.
     *
     * @return new open document {@link Intent}
     */
    public static Intent createOpenDocumentIntent() {
        final Intent openDocIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openDocIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type is needed for EXTRA_MIME_TYPES to take effect. That extra narrows the
        // choice to application and image types.
        openDocIntent.setType("*/*");

        final Bundle extras = new Bundle();
        final String[] mimeTypes = new String[]{
                "application/*",
                "image/*"
        };
        extras.putStringArray(Intent.EXTRA_MIME_TYPES, mimeTypes);
        openDocIntent.putExtras(extras);

        return openDocIntent;
    }

    /**
     * Creates a new {@link Intent} that opens up Android's document directory browser and allows to open a directory.
     *
     * @return new open document tree {@link Intent}.
     */
    public static Intent createOpenDocumentTreeIntent2() {
        final Intent openDocIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_INITIAL_URI exists only from API level 26. On older levels the picker opens at its
        // own default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/root/primary");
            openDocIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        // Asks for write and persistable grants, so the chosen tree can be written to and kept
        // across restarts via takePersistableUriPermission.
        openDocIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        openDocIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        return openDocIntent;
    }

    /**
     * Method queries the {@link StorageManager} for the primary storage directory on Android 10 and above.
     *
     * @param context Used to access the storage manager.
     * @return Returns the {@link Uri},
     * {@code content://com.android.externalstorage.documents/root/primary} otherwise.
     */
    public static Uri getInitialStorageUri(Context context) {
        Uri primaryStorageUri = Uri.parse("content://com.android.externalstorage.documents/root/primary");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            // Falls back to the fixed primary URI when the system intent carries no initial URI.
            if (intent.hasExtra(DocumentsContract.EXTRA_INITIAL_URI)) {
                primaryStorageUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            }
        }

        return primaryStorageUri;
    }

    public static Intent createSpeechRecognitionIntent() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return i;
    }

    public static boolean isSpeechRecognitionAvailable(Context context) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        final PackageManager packageManager = context.getPackageManager();
        // Null means no activity handles speech recognition, so launching the intent would fail.
        return packageManager.resolveActivity(i, 0) != null;
    }
}
