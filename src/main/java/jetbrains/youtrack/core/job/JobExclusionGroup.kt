/*
 * Identifies an exclusion group by a string; the vararg constructor joins parts with colons, so
 * ("a", "b") gives "a:b".
 */
package jetbrains.youtrack.core.job

data class JobExclusionGroup(val id: String) {
    constructor(vararg values: String) : this(values.joinToString(":"))
}
