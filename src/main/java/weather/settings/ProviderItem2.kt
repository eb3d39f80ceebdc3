/*
 * A provider list entry; the three-argument constructor fixes its type to TYPE_PROVIDER.
 */
package weather.settings

open class ProviderItem2(type: ItemType, id: String, name: String, description: String?) : WeatherItem2(type, id, name, description) {
    constructor(id: String, name: String, description: String?) : this(ItemType.TYPE_PROVIDER, id, name, description)
}
