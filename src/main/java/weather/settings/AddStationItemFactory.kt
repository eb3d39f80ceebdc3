/*
 * Builds the list entry that offers adding a custom weather station, using a translated label.
 */
package weather.settings

import i18n.Strings

internal object AddStationItemFactory : () -> ProviderItem {
    override fun invoke(): ProviderItem {
        return ProviderItem(
            type = ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
            description = Strings.get("Add your weather station"),
        )
    }
}
