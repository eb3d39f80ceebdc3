package credentials

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.YoRadar

/**
 * The account of the radar tile service, read from the remote config as the radar's capabilities
 * load reads it.
 */
object ForecaCredentials {
    fun getLogin(): String? = YoRadar.parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "")

    fun getPassword(): String? = YoRadar.parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "")
}
