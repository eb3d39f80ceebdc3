/*
 * Resolves the device locale to a supported locale id on the task scheduler and always loads the
 * English strings. The localized bundle is loaded on top of them only when the language is not
 * English. The id is passed to Strings only in doFinish, after doRun has finished loading.
 */
package app.startup

import app.core.AppHost
import app.core2.Config
import app.core2.getTaskScheduler
import app.core2.logInfo
import i18n.Strings
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import core.AppHolder
import yo.app.R
import yo.lib.mp.model.YoModel
import java.util.Locale

class LocaleLoadTask : CoroutineTask(getTaskScheduler()) {
    /**
     * Assigned in doRun; doFinish relies on that having happened.
     */
    private lateinit var localeId: String
    private var localeCode: String? = null

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Strings.setLocaleId(localeId)
        Strings.applyLocaleId(localeId)
    }

    override fun doRun() {
        val locale = Locale.getDefault()
        localeId = Strings.resolveLocaleId(locale.language, locale.country)
        localeCode = Strings.toLanguage(localeId)
        // For example, a locale whose language is not in SUPPORTED_LANGUAGES falls back to "en"
        // for both fields, so the second load below is skipped.
        if (ArrayList(listOf(*YoModel.SUPPORTED_LANGUAGES)).indexOf(localeCode) == -1) {
            localeId = "en"
            localeCode = localeId
        }
        val context = AppHolder.host.appContext
        // English locale is always loaded first
        val stream = context.resources.openRawResource(R.raw.locale_en)
        AppHost.instance.configHandler.load(stream, "en")
        if (Config.logEnabled) {
            logInfo("locale lang=" + localeCode)
        }
        if (localeCode != null && localeCode != "en") {
            val stream = context.resources.openRawResource(R.raw.locale)
            AppHost.instance.configHandler.load(stream, localeId)
        }
    }
}
