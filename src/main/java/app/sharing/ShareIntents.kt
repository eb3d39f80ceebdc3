package app.sharing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import i18n.Strings
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Creates intent to share a landscape with another app.
 */
fun createShareIntent(bundleWithStreams: Bundle): Intent {
    val title = Strings.localize("Share")
    val shareSubject = Strings.localize("YoWindow Weather") + " | " + Strings.localize("Landscape")

    // EXTRA_TEXT and EXTRA_HTML_TEXT give the same message, so a receiving app can use either the
    // plain or the HTML form.
    val shareText = (Strings.localize("YoWindow Weather app required to open the landscape.") + "\n"
            + Strings.localize("Download YoWindow Weather") + " https://download.example/app\n")

    val shareHtmlText = (Strings.localize("YoWindow Weather app required to open the landscape.")
            + "\n<br/><a href=\"https://download.example/app\">Download Skyview App</a>\n<br/>")

    val shareIntent = Intent()
    // The bundle's extras go in first, so EXTRA_STREAM from createShareBundle travels with the
    // share.
    shareIntent.putExtras(bundleWithStreams)
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
    shareIntent.type = "application/yowindow"
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
    shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, shareHtmlText)
    // NEW_TASK is added to the existing flags, which lets the intent be started from a
    // non-Activity context.
    shareIntent.flags = shareIntent.flags or Intent.FLAG_ACTIVITY_NEW_TASK

    return Intent.createChooser(shareIntent, title)
}

/**
 * Creates data (Bundle) for a share intent for a landscape.
 *
 * @param authority content provider authority
 * @return bundle with EXTRA_STREAM set to Uri of landscape or empty if URI could not be resolved
 */
fun createShareBundle(context: Context, landscapeInfo: LandscapeInfo, authority: String?): Bundle {
    val bundle = Bundle()
    val uri: Uri?
    val localPath = landscapeInfo.localPath
    if (localPath != null) {
        val file = File(localPath)
        uri = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
            Uri.fromFile(file)
        else
            FileProvider.getUriForFile(context, checkNotNull(authority), file)
    } else {
        // With no local path, only a content landscape can be shared, and its id is used as the
        // URI. Otherwise the bundle is left without a stream.
        uri = if (landscapeInfo.isContentUri) Uri.parse(landscapeInfo.id) else null
    }
    uri?.let {
        bundle.putParcelable(Intent.EXTRA_STREAM, it)
    }
    return bundle
}

/**
 * @return intent to start system activity with a list of photo sources
 */
fun createPhotoPickerIntent(): Intent {
    val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    val title = Strings.localize("Photo source")
    val chooserIntent = Intent.createChooser(pickIntent, title)
    // An empty EXTRA_INITIAL_INTENTS adds no extra entries, so the chooser shows only the targets
    // that answer ACTION_PICK.
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, emptyArray<Parcelable>())
    return chooserIntent
}
