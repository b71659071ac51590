// Stand-in for the web framework's application manager, which the rest of the server hands in
// as the bean "centralManager": it only holds the application's modes and version.
package webr.framework.controller

open class CentralManager(
    val applicationVersion: String = "",
    val applicationBuild: String = "",
    val isAppDebugMode: Boolean = false,
    private val appDumbMode: Boolean = false
) {
    fun isAppDumbMode(): Boolean = appDumbMode
}
