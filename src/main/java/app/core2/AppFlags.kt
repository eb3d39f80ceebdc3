package app.core2

object AppFlags {
    val isDebug: Boolean
        get() = Config.debugMode

    val isTestMode: Boolean
        get() = Config.testMode

    /** Whether the forecast notification is on before the user chooses. */
    @JvmField
    var forecastEnabledByDefault = false
}
