/*
 * Models a script's full name as a package and a name joined by a delimiter: "/" in the converted
 * form and "->" in the old form. The constructor rejects any pair whose joined text fails the
 * pattern for its form. `parse` splits a joined string back into its parts, picking the form by
 * whether "->" appears in it.
 */
package jetbrains.youtrack.core.app

import java.util.regex.Matcher
import java.util.regex.Pattern

class ScriptFullName(val pkg: String, val name: String, val converted: Boolean = true) {

    init {
        if (!matcher(pkg + delimiter + name, converted).find()) {
            throw IllegalArgumentException("$pkg$delimiter$name is not a valid full name")
        }
    }

    constructor(entry: XdPluginEntry, converted: Boolean = true) : this(entry.plugin.name, entry.name, converted)

    private val delimiter get() = if (converted) "/" else "->"

    override fun toString(): String = pkg + delimiter + name

    override fun equals(other: Any?): Boolean {
        return other is ScriptFullName && converted == other.converted && pkg == other.pkg && name == other.name
    }

    /**
     * Instances that are equal share form, package and name, so their strings, and therefore their
     * hashes, also match.
     */
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    companion object {
        private val NEW_NAME_PATTERN = Pattern.compile("(.+/)+(.+)")
        private val OLD_NAME_PATTERN = Pattern.compile("(.+->)+(.+)")

        private fun matcher(fullName: String, converted: Boolean): Matcher =
                (if (converted) NEW_NAME_PATTERN else OLD_NAME_PATTERN).matcher(fullName)

        fun parse(fullName: String): ScriptFullName {
            val converted = !fullName.contains("->")
            val delimiter = if (converted) "/" else "->"
            val matcher = matcher(fullName, converted)
            if (matcher.find()) {
                // Group 1 reaches up to the last delimiter, because the greedy .+ backtracks only
                // as far as that one: "a/b/c" gives pkg "a/b" and name "c".
                val pkg = matcher.group(1).removeSuffix(delimiter)
                val name = matcher.group(2)
                return ScriptFullName(pkg, name, converted)
            }
            throw IllegalArgumentException("Invalid full name format: $fullName")
        }
    }
}
