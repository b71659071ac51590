/*
 * Sends each log message to two loggers: one named for the concrete class, and a shared one where
 * the same message carries a marker naming the source. The companion builds it from an abstract
 * class and its implementation, so all implementations log into the abstract class's logger, told
 * apart by the implementation's simple name as the marker.
 */
package jetbrains.youtrack.core.util.logging

import mu.KLogger
import mu.KLogging

import org.slf4j.MarkerFactory

class DualLogger(globalLoggerName: String, originalLoggerName: String, originalLogMarkerName: String) {
    val globalLogger: KLogger = KLogging().logger(globalLoggerName)
    val originalLogger: KLogger = KLogging().logger(originalLoggerName)
    val originalLogMarker = MarkerFactory.getMarker(originalLogMarkerName)


    fun debug(message: () -> Any?) {
        originalLogger.debug(message)
        globalLogger.debug(originalLogMarker, message)
    }

    fun info(message: () -> Any?) {
        originalLogger.info(message)
        globalLogger.info(originalLogMarker, message)
    }

    fun warn(message: () -> Any?) {
        originalLogger.warn(message)
        globalLogger.warn(originalLogMarker, message)
    }

    fun error(throwable: Throwable, message: () -> Any?) {
        originalLogger.error(throwable, message)
        globalLogger.error(originalLogMarker, throwable, message)
    }

    companion object {
        fun forAbstractClassWithImpl(abstractClass: Class<*>, implClass: Class<*>) = DualLogger(
            globalLoggerName = abstractClass.name,
            originalLoggerName = implClass.name,
            originalLogMarkerName = implClass.simpleName
        )
    }
}
