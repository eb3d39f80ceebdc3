package intent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.widget.style.Layer as ValdeRoResult

/**
 * Intents of the landscape editor (ValdeRo) that the landscape card opens, and its results.
 */
object IntentHelper {
    const val ACTION_OPEN_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO"

    fun createIntent(context: Context, uri: Uri, extras: Bundle): Intent {
        val intent = Intent(ACTION_OPEN_PHOTO)
        intent.setPackage(context.packageName)
        intent.data = uri
        intent.putExtras(extras)
        return intent
    }

    /**
     * The editor hands back the edited landscape's id as the result's data; an OK result means
     * that it saved the landscape.
     */
    fun parseResult(intent: Intent): ValdeRoResult = ValdeRoResult(intent.data?.toString(), true)
}
