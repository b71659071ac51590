/*
 * Subclasses get a second logger, named "security", fetched on each access.
 */
package jetbrains.youtrack.core

import mu.KLogger
import mu.KLogging

open class KSecurityLogging : KLogging() {
    val securityLogger: KLogger
        get() = logger("security")
}
