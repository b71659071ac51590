/*
 * Builds an integer parameter from configuration, falling back to a default when the key is
 * absent.
 */
package jetbrains.youtrack.core.configuration

class IntParameter(override val value: Int) : Parameter<Int> {
    companion object {

        fun fromConfig(key: String, default: () -> Int): IntParameter {
            val value = loadParam(key) ?: default()
            return IntParameter(value)
        }

        fun fromConfig(key: String, defaultValue: Int): IntParameter {
            val value = loadParam(key) ?: defaultValue
            return IntParameter(value)
        }

        /**
         * Non-numeric text makes toInt throw NumberFormatException instead of using the default.
         */
        private fun loadParam(key: String): Int? = ParameterLoader.load(key)?.toInt()
    }
}
