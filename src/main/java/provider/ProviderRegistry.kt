package provider

/**
 * The content-provider authorities the app serves.
 */
object ProviderRegistry {
    val authorities = LinkedHashSet<String>()

    @JvmStatic
    fun register(authority: String) {
        authorities.add(authority)
    }
}
