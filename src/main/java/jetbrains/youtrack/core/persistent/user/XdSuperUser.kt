/*
 * Defines a user that passes every group-membership check, reports itself as a system user and is
 * given every user group. The companion wraps raw entities as this type. Its doInit extension
 * stamps the registration time, marks the account as a standard user and passes it to the
 * UserRegistrationHandlers bean, which it fetches from the service locator. localize sets the full
 * name from Localization.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.Localization
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.security.AllowAllSecurity
import jetbrains.youtrack.core.user.UserRegistrationHandlers
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdNaturalWrapper
import kotlinx.dnq.query.XdQuery
import java.util.Locale

@ApiClass
@ApiDoc("User granted with all permissions and excluded from license checks. Serves as a base for auxiliary system and service accounts, which are invisible for regular user.")
@ApiJsDocIgnore
@AllowAllSecurity
open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>("SuperUser", TransientStoreContainer), XdNaturalWrapper {
        /**
         * Wraps any entity passed in as an XdSuperUser without checking its stored type.
         */
        override fun naturalWrap(entity: Entity) = XdSuperUser(entity)

        fun XdSuperUser.doInit() {
            // Registration time is stored as epoch milliseconds.
            this.registered = System.currentTimeMillis()
            this.type = XdUserType.STANDARD_USER

            // the bean name is the simple class name with a lowercase first letter
            val handlersBeanName = UserRegistrationHandlers::class.java.simpleName
            (ServiceLocator.getBean(handlersBeanName.take(1).lowercase(Locale.ROOT) + handlersBeanName.drop(1)) as UserRegistrationHandlers).register(this)
        }
    }

    override fun isSystem(): Boolean = true

    override fun isInGroup(group: XdUserGroup) = true

    /**
     * Returns every user group, which agrees with isInGroup answering true for any group.
     */
    override fun getUserGroupsExcludingAllUserGroups(): XdQuery<XdUserGroup> = XdUserGroup.all()

    open fun localize() {
        this.fullName = Localization.superUser;
    }
}
