package jetbrains.youtrack.core

import java.lang.reflect.Proxy
import java.util.Locale
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdWidgetPlace
import jetbrains.youtrack.core.app.XdWidgetScope
import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.core.persistent.ServerLocaleProvider
import jetbrains.youtrack.core.persistent.XdDateGroupingOption
import jetbrains.youtrack.core.persistent.XdMailSendProtocol
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PrincipalManager
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.core.security.SecurityCompatible
import jetbrains.youtrack.core.security.isPermitted
import jetbrains.youtrack.core.user.UserRegistrationHandlers
import jetbrains.youtrack.spring.controller.WebLocalScope
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * What the server does at start, for tests: a fresh in-memory store with the enum types registered,
 * handed to DnqUtils, and a Spring context with ServiceLocator, the "local" scope, the store as
 * "persistentEntityStore", the user registration handlers, a plain "localizer" and "serverLocaleProvider", the given component
 * classes and the given named beans. Close it at the end of the test.
 */
class TestStore(vararg beans: Pair<String, Any>, components: List<Class<*>> = emptyList()) : AutoCloseable {
    val store = TransientEntityStore()
    val context = AnnotationConfigApplicationContext()

    init {
        XdModel.registerNodes(XdUserType, XdProjectType, XdDateGroupingOption, XdMailSendProtocol,
                XdWidgetScope, XdWidgetPlace, XdAppTag, XdPackageLanguage)
        DnqUtils.setTransientStore(store)
        context.beanFactory.registerScope(WebLocalScope.NAME, WebLocalScope())
        context.register(ServiceLocator::class.java, UserRegistrationHandlers::class.java, *components.toTypedArray())
        context.beanFactory.registerSingleton("persistentEntityStore", store.persistentStore)
        context.beanFactory.registerSingleton("localizer", TestLocalizer)
        context.beanFactory.registerSingleton("serverLocaleProvider", ServerLocaleProvider { Locale.GERMAN })
        beans.forEach { (name, bean) -> context.beanFactory.registerSingleton(name, bean) }
        context.refresh()
    }

    override fun close() {
        context.close()
        DnqUtils.setTransientStore(null)
    }
}

/** Gives the key followed by the arguments, e.g. "User.x [ann]". */
object TestLocalizer : ILocalizer {
    override fun localizedMsg(key: String, vararg args: Any?) = if (args.isEmpty()) key else "$key ${args.toList()}"
    override fun getDefaultMsg(key: String) = key
    override fun getMsgInLocale(key: String, locale: Locale) = "$key [$locale]"
}

/** A user with the required properties filled; call inside a transaction. */
fun newTestUser(login: String, init: XdUser.() -> Unit = {}) = XdUser.new {
    this.login = login
    password = "-"
    salt = "-"
    secret = "-"
    init()
}

/** The principal of the current thread, a temporary one over the server one. */
class TestPrincipalManager : PrincipalManager {
    private val server = ThreadLocal<XdUser?>()
    private val temporary = ThreadLocal<XdUser?>()
    override fun setServerPrincipal(user: XdUser) = server.set(user)
    override fun setTemporaryServerPrincipal(user: XdUser?) = temporary.set(user)
    override fun unsetTemporaryServerPrincipal(): XdUser? = temporary.get().also { temporary.remove() }
    override fun unsetServerPrincipal() = server.remove()
    override fun getPrincipal(): XdUser? = temporary.get() ?: server.get()
}

/** The plainest Security: an entity with visibility settings is readable by the users they permit. */
object TestSecurity : Security by Proxy.newProxyInstance(Security::class.java.classLoader, arrayOf(Security::class.java),
        { _, m, _ -> throw UnsupportedOperationException(m.name) }) as Security {
    override fun hasAnyGroup(user: XdUser, groups: Iterable<Entity>) = groups.any { user.isInGroup(it.toXd()) }
    override fun hasAnyGroup(user: XdUser, groups: XdQuery<XdUserGroup>) = groups.asSequence().any { user.isInGroup(it) }
    override fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser) = (entity as? SecurityCompatible)?.isPermitted(user) ?: true
}
