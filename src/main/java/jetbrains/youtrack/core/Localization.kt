/*
 * Localized names for the super and system users, re-resolved on every read.
 */
package jetbrains.youtrack.core

import jetbrains.youtrack.core.l10n.localizer

object Localization {
    val superUser: String get() = localizer.localizedMsg("SuperUser.Super_User")
    val systemUser: String get() = localizer.localizedMsg("SystemUser.System_User")
}
