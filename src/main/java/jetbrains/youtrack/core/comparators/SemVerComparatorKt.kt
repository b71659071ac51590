/*
 * Parses version strings into Version objects by reading up to three dot-separated numeric parts
 * and keeping trailing text as a postfix. Also supplies the helper that VersionPostfix uses to
 * turn all-digit segments into Ints.
 */
@file:JvmName("SemVerComparatorKt")

package jetbrains.youtrack.core.comparators

private val nullVersion = Version()

/**
 * Returns the Int if every char is a digit, otherwise the string itself; an empty string stays a
 * String.
 */
internal fun String.maybeInteger(): Comparable<*> {
    if (this.isEmpty()) return this
    var result = 0
    this.forEach {
        if (!it.isDigit())
            return this
        result = result * 10 + Character.getNumericValue(it)
    }
    return result
}

fun String?.asVersion(): Version {
    if (this == null || this.isEmpty()) return nullVersion
    val versions = arrayOf(0, 0, 0)
    var versionPosition = 0
    var pos = 0
    var build: String? = null
    // A leading non-digit makes the whole string the postfix, e.g. "beta" gives 0.0.0beta.
    if (!this[0].isDigit()) return Version(postfix = this)
    versions[0] = Character.getNumericValue(this[0])
    while (++pos < this.length && versionPosition != 3) {
        val c = this[pos]
        val prev = this[pos - 1]
        if (c == '.') {
            versionPosition++
            continue
        }
        if (!c.isDigit()) {
            build = this.substring(pos)
            break
        }
        if (prev == '.') {
            versions[versionPosition] = Character.getNumericValue(c)
        } else {
            versions[versionPosition] = versions[versionPosition] * 10 + Character.getNumericValue(c)
        }
    }
    return Version(versions[0], versions[1], versions[2], build)
}
