/*
 * Builds a cancelable alert dialog asking for the alarm permission, with a localized message and a
 * single Next button. Pressing Next runs the optional action passed to create, and nothing runs
 * when that action is null.
 */
package app.alarm2

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import i18n.Strings
import yo.app.R

object AlarmPermissionDialog {
   @JvmStatic
   fun create(activity: Activity, action: (() -> Unit)?): AlertDialog {
         val builder = AlertDialog.Builder(activity)
         builder.setMessage(Strings.localize("YoWindow requires a permission to set alarms."))
         builder.setIcon(R.drawable.ic_alarm_gray600_24dp)
         builder.setCancelable(true)
         builder.setPositiveButton(Strings.localize("Next")) { di, i ->
            onPositive(action, di, i)
         }
         val dialog = builder.create()
         builder.setOnCancelListener {
            onCancel(it)
         }
         return dialog
   }

   /**
    * The dialog and button index are ignored; only the action matters.
    */
   private fun onPositive(action: (() -> Unit)?, di: DialogInterface, i: Int) {
      action?.invoke()
   }

   private fun onCancel(di: DialogInterface) {
   }
}
