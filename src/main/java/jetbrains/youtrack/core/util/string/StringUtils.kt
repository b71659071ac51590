package jetbrains.youtrack.core.util.string

// Shortens the first firstPartsLength parts to their first character, keeping the rest intact.
fun String.abbreviate(separator: String = "", firstPartsLength: Int): String {
    val parts = split(separator)
    val shortened = parts.take(firstPartsLength).map { it.substring(0, 1) }
    val rest = parts.drop(firstPartsLength)
    return (shortened + rest).joinToString(separator)
}

/**
 * For example, "jetbrains.youtrack.core.watch" becomes "j.y.c.watch".
 */
fun String.abbreviatePackageName(): String = abbreviate(".", 3)

/**
 * Each run of whitespace or hyphens becomes one underscore, e.g. "a  b--c" gives "a_b_c".
 */
fun String.underscored(): String = replace(Regex("""\s+|-+"""), "_")

/**
 * Null and empty both fall back to another.
 */
infix fun String?.or(another: String): String = if (this.isNullOrEmpty()) another else this
