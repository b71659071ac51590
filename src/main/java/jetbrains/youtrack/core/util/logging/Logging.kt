/*
 * Builds a logger named by the abstract class's package plus the subclass's simple name.
 */
package jetbrains.youtrack.core.util.logging

import mu.KLogger
import mu.KLogging

object Logging {
    fun forAbstractClassWithSubclass(abstractClass: Class<*>, subclass: Class<*>): KLogger {
        return KLogging().logger("${abstractClass.packageName}.${subclass.simpleName}")
    }
}
