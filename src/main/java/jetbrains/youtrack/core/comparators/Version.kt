/*
 * Holds a three-part numeric version plus an optional postfix and orders versions by major, then
 * minor, then patch, then the parsed postfix, where a missing postfix ranks above any present one.
 */
package jetbrains.youtrack.core.comparators

class Version(val major: Int = 0, val minor: Int = 0, val patch: Int = 0, val postfix: String? = null) : Comparable<Version> {
    private val parsedPostfix: VersionPostfix = VersionPostfix(postfix)
    companion object {
        fun fromString(version: String): Version = version.asVersion()
    }

    override fun compareTo(other: Version): Int = when {
        this.major != other.major -> this.major - other.major
        this.minor != other.minor -> this.minor - other.minor
        this.patch != other.patch -> this.patch - other.patch
        else -> this.parsedPostfix.compareTo(other.parsedPostfix)
    }

    override fun toString(): String = "$major.$minor.$patch${postfix ?: ""}"
}
