/*
 * A logic exception that carries two texts from a Localization. The default message goes to the
 * superclass, while the localized text is kept separately and returned by getLocalizedMessage.
 */
package jetbrains.youtrack.core.l10n

import jetbrains.youtrack.core.LogicException

open class LocalizedLogicException : LogicException, ILocalizedException {
    private val localizedMessageText: String

    constructor(l10n: Localization) : super(l10n.defaultMessage) {
        localizedMessageText = l10n.localizedMessage
    }

    constructor(l10n: Localization, e: Throwable?) : super(l10n.defaultMessage, e) {
        localizedMessageText = l10n.localizedMessage
    }

    override fun getLocalizedMessage(): String {
        return localizedMessageText
    }

    /**
     * Builds its text from message, the default text, rather than the localized one.
     */
    override fun toString(): String {
        val className = javaClass.name
        val message = message
        return if (message != null) "$className: $message" else className
    }
}
