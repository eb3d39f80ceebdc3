/*
 * Error list entry: the error text becomes its description, alongside a button label.
 */
package weather.settings

class ErrorItem(
    val buttonText: String,
    errorText: String,
) : ProviderItem(ItemType.TYPE_ERROR, description = errorText)
