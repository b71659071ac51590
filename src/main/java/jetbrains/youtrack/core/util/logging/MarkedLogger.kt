/*
 * Wraps a logger so every message is logged with one fixed marker; the companion builds it from a
 * class name and a marker name.
 */
package jetbrains.youtrack.core.util.logging

import mu.KLogger
import mu.KLogging

import org.slf4j.Marker
import org.slf4j.MarkerFactory

/**
 * Messages are lazy lambdas, evaluated only when the level is enabled.
 */
class MarkedLogger(val logger: KLogger, val marker: Marker) {

    fun trace(message: () -> Any?) {
        logger.trace(marker, message)
    }

    fun debug(message: () -> Any?) {
        logger.debug(marker, message)
    }

    fun info(message: () -> Any?) {
        logger.info(marker, message)
    }

    fun warn(message: () -> Any?) {
        logger.warn(marker, message)
    }

    fun error(throwable: Throwable, message: () -> Any?) {
        logger.error(marker, throwable, message)
    }

    companion object {
        fun forClass(clazz: Class<*>, markerName: String): MarkedLogger {
            val logger = KLogging().logger(clazz.name)
            val marker = MarkerFactory.getMarker(markerName)
            return MarkedLogger(logger, marker)
        }
    }
}
