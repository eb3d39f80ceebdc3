/*
 * Returns DocumentsLandscapeRepository when StorageSettings is enabled, otherwise
 * FileLandscapeRepository, and both get built-in items on and hidden items set to follow
 * Config.vibrationEnabled.
 */
package app.landscape5

import app.core2.Config
import app.state2.StorageSettings

object LandscapeRepositoryFactory {

    fun createRepository(categoryId: String): LandscapeRepository2 {
        if (StorageSettings.isEnabled()) {
            val repo = DocumentsLandscapeRepository(categoryId)
            repo.setIncludeBuiltIn(true)
            repo.setIncludeHidden(Config.vibrationEnabled)
            return repo
        }
        val repo = FileLandscapeRepository(categoryId)
        repo.setIncludeBuiltIn(true)
        repo.setIncludeHidden(Config.vibrationEnabled)
        return repo
    }
}
