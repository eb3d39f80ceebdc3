/*
 * Builds a station label "Weather station: <id> <name>" with the id in bold, leaving the id out
 * when it is missing or equal to the name.
 */
@file:JvmName("StationTextKt")

package app.display

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import i18n.Strings
import yo.lib.mp.model.location.StationInfo

fun formatStationLabel(stationInfo: StationInfo): CharSequence {
    val sb = SpannableStringBuilder()
    sb.append(stationInfo.name)
    val id = stationInfo.simpleId
    if (id != null && stationInfo.name != id) {
        sb.insert(0, "$id ")
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, id.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Inserting the prefix at 0 moves the bold span along with the id text, so the span still
    // covers only the id.
    sb.insert(0, Strings.localize("Weather station") + ": ")
    return sb
}
