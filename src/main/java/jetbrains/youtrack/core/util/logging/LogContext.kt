/*
 * Captures a copy of the current MDC map so it can be installed later, e.g. on another thread,
 * optionally with a username added.
 */
package jetbrains.youtrack.core.util.logging

import java.util.HashMap

import org.slf4j.MDC

class LogContext private constructor(private val context: MutableMap<String, String>) {
    fun apply() {
        MDC.setContextMap(context)
    }

    fun applyOn(block: () -> Unit) {
        try {
            apply()
            block()
        } finally {
            // Clears the whole MDC and does not restore what the thread had before.
            clear()
        }
    }

    fun clear() {
        MDC.clear()
    }

    fun withUsername(username: String): LogContext {
        context["username"] = username
        return this
    }

    companion object {
        fun capture() = LogContext(MDC.getCopyOfContextMap() ?: HashMap())
    }
}
