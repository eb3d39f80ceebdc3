/*
 * Builds and copies intents for document picking, storage-tree access and speech input. copyIntent
 * sets action, type and data on the target, and merges extras and categories into what it already
 * holds. The storage helpers point the system picker at primary external storage. The speech check
 * asks the package manager whether any activity handles recognition.
 */
package app.util4;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;

import java.util.Set;

public class IntentUtils {
	public static void copyIntent(Intent from, Intent to) {
		if (from.getAction() != null) {
			to.setAction(from.getAction());
		}
		if (from.getExtras() != null) {
			// putExtras(Intent) copies the source's whole extras bundle, overwriting keys of the
			// same name already on the target.
			to.putExtras(from);
		}
		Set<String> categories = from.getCategories();
		if (categories != null) {
			for (String category: categories) {
				to.addCategory(category);
			}
		}

		// setType clears any data set on the target, and setData would clear the type, so data
		// and type are set together when the source carries data.
		if (from.getType() != null) {
			to.setType(from.getType());
		}
		if (from.getData() != null) {
			to.setDataAndType(from.getData(), from.getType());
		}
	}

    public static Intent createOpenDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        Bundle extras = new Bundle();
        extras.putStringArray(Intent.EXTRA_MIME_TYPES, new String[] { "application/*", "image/*" });
        intent.putExtras(extras);

        return intent;
    }

    public static Intent createOpenDocumentTreeIntent2() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_INITIAL_URI exists only from API 26, so older versions open the tree picker at its
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/root/primary");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        // Requests write access to the chosen tree, granted in a form that can be persisted.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }

	public static Uri getInitialStorageUri(Context context) {
        Uri mUri;

		// This fixed URI is returned unless API 29+ supplies an initial URI from the primary
		// volume's own tree intent.
		mUri = Uri.parse("content://com.android.externalstorage.documents/root/primary");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			StorageManager storageManager =
					(StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			StorageVolume storageVolume = storageManager.getPrimaryStorageVolume();
			Intent intent = storageVolume.createOpenDocumentTreeIntent();
			if (intent.hasExtra(DocumentsContract.EXTRA_INITIAL_URI)) {
                mUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
			}
		}

        return mUri;
    }

    public static Intent createSpeechRecognitionIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    public static boolean isSpeechRecognitionAvailable(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // A null result means no installed activity handles ACTION_RECOGNIZE_SPEECH.
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
