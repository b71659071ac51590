/*
 * Unchecked exception; the Exception constructor reuses the cause's message as its own.
 */
package jetbrains.youtrack.core

open class LogicException : RuntimeException {
    constructor(message: String?) : super(message)
    constructor(e: Exception) : super(e.message, e)
    constructor(message: String?, e: Throwable?) : super(message, e)
}
