/*
 * Wraps PendingIntent.getActivity and getBroadcast so that the caller's flags gain FLAG_IMMUTABLE
 * on SDK S and above; older versions get the flags unchanged.
 */
@file:JvmName("PendingIntentKt")

package app.util4

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

// From Android 12 on, the pending intents are created immutable
fun getActivityPendingIntent(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
    return PendingIntent.getActivity(
        context,
        requestCode,
        intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // OR keeps the caller's bits, e.g. FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
            // FLAG_IMMUTABLE.
            flags or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags
        })
}
fun getBroadcastPendingIntent(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
    return PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags
        })
}
/**
 * Same as getBroadcastPendingIntent but with a nullable result, so a caller passing FLAG_NO_CREATE
 * gets null when no matching intent exists.
 */
fun getBroadcastIntent(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent? =
    PendingIntent.getBroadcast(context, requestCode, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags or PendingIntent.FLAG_IMMUTABLE
    } else flags)
