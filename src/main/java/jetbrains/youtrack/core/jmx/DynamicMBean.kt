package jetbrains.youtrack.core.jmx

interface DynamicMBean {

    /**
     * Visible name of bean in management tools
     */
    val name: String

    val type: String

    /**
     * Tuple of additional key-value properties
     */
    fun getProperties(): Map<String, String> {
        // The default adds no extra properties.
        return emptyMap()
    }

}
