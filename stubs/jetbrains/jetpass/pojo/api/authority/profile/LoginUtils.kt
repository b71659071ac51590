// Stand-in for the authentication service's login rules: a login is a non-empty single word
// without whitespace or control characters.
package jetbrains.jetpass.pojo.api.authority.profile

object LoginUtils {
    @JvmStatic
    fun isValidLogin(login: String?): Boolean = !login.isNullOrEmpty() && login.none { it.isWhitespace() || it.isISOControl() }
}
