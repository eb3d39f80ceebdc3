/*
 * Reports night mode by masking uiMode's night bits and comparing them with UI_MODE_NIGHT_YES.
 */
@file:JvmName("ConfigurationKt")

package app.util4

import android.content.res.Configuration

val Configuration.isNightMode: Boolean get() {
    return (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
