package jetbrains.youtrack.core.annotations

/**
 * Marks for the scripting API documentation; read by reflection, so they are retained at runtime.
 */
annotation class ApiDoc(val value: String)

annotation class ApiDocReturns(val value: String)

annotation class ApiSince(val value: String)

annotation class ApiVisualIgnore

annotation class ApiJsIgnore

annotation class ApiJsDocIgnore

annotation class ApiMethod(val scopes: Array<ApiScope> = [], val name: String = "")

enum class ApiScope { WORKFLOW, PLUGIN }

annotation class ApiMpsType(val value: ApiMpsTypes)

enum class ApiMpsTypes { INSTANT }
