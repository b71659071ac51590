package jetbrains.youtrack.core.l10n

import java.util.Locale

/**
 * Messages by key; the rest of the server hands it in as the bean "localizer".
 */
interface ILocalizer {
    fun localizedMsg(key: String, vararg args: Any?): String
    fun getDefaultMsg(key: String): String
    fun getMsgInLocale(key: String, locale: Locale): String
}
