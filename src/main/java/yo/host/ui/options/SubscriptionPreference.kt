/*
 * Binds a subscription offer row with a translated title and summary. When the billing model
 * reports the app as unlocked for people without an unlimited subscription, both texts are then
 * replaced with fixed texts.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPreference : Preference {
  private lateinit var titleView: TextView
  private lateinit var summaryView: TextView

  constructor(context: Context) : super(context)

  constructor(context: Context, attr: AttributeSet?) : super(context, attr)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context,
    attrs,
    defStyle
  )

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    val itemView = holder.itemView
    titleView = itemView.findViewById(R.id.title)
    titleView.text = Strings.translate("Remove limitations")
    summaryView = itemView.findViewById(R.id.summary)
    // The summary is built from two translated phrases, each followed by a period, and the joined
    // text is passed through translate again.
    summaryView.text = Strings.translate(
      Strings.translate("No ads") + ". " +
        Strings.translate("All landscapes available") + "."
    )

    // Throws IllegalStateException if the license manager has no billing model when the row is
    // bound.
    val billingModel = checkNotNull(YoModel.licenseManager.billingModel)
    if (billingModel.isUnlockedForPeople && !billingModel.isUnlimitedSubscribed) {
      titleView.text = "Временно разблокировано"
      summaryView.text = "Пока не вернется возможность оплаты"
    }
  }
}
