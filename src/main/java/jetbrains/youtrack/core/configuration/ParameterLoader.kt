package jetbrains.youtrack.core.configuration

import jetbrains.youtrack.spring.controller.WebLocalScope

import mu.KLogging

@Suppress("PropertyName")
object ParameterLoader : KLogging() {

    /**
     * Sources are tried in order: servlet init parameters, system properties, environment. The
     * first hit wins, and null means none has the key.
     */
    fun load(key: String): String? {
        logger.trace("Getting config parameter [$key]...")

        // trying to get the value from the servlet context
        WebLocalScope.containerDontCreate?.context?.getInitParameter(key)?.let {
            logger.trace("Loaded [$key=$it] from servlet init parameters")
            return it
        }

        // trying to get the value from system properties
        System.getProperty(key)?.let {
            logger.trace("Loaded [$key=$it] from system properties")
            return it
        }

        // trying to get the value from environment parameters
        val parameterName = key
            .replace(".", "_")
            .uppercase()
        // The environment name comes from the key, e.g. "a.b.c" becomes "A_B_C".
        System.getenv(parameterName)?.let {
            logger.trace("Loaded [$parameterName=$it] from environment variables")
            return it
        }

        return null
    }
}
