/*
 * Defines a super-user entity type in the transient store that other code creates through new.
 * Creation fills in a login made unique from a fixed prefix, a localized full name and a generated
 * password, and only then runs the caller's setup. Every display-name property returns the
 * localized full name.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.Localization
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.security.AllowAllSecurity
import jetbrains.youtrack.core.user.PasswordGenerator
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdNaturalWrapper

@ApiClass
@ApiJsDocIgnore
@AllowAllSecurity
open class XdSystemUser(entity: Entity) : XdSuperUser(entity) {
    companion object : XdNaturalEntityType<XdSystemUser>("SystemUser", TransientStoreContainer), XdNaturalWrapper {
        private const val SYSTEM_USER_NAME_PREFIX = "system_user@"

        /**
         * doInit runs before the caller's init block, so that block can overwrite the generated
         * login, name or password.
         */
        override fun new(init: XdSystemUser.() -> Unit) = super.new {
            doInit()
            init()
        }

        fun XdSystemUser.doInit() {
            with(XdSuperUser) { doInit() }
            // The prefix is passed to XdUser.generateUniqueLogin, which builds the final login
            // from it.
            login = XdUser.generateUniqueLogin(SYSTEM_USER_NAME_PREFIX)
            localize()
            PasswordGenerator.generateFor(this)
        }

        override fun naturalWrap(entity: Entity) = XdSystemUser(entity)
    }

    override fun localize() {
        fullName = Localization.systemUser
    }

    /**
     * These three name variants ignore login and email and show only the localized full name.
     */
    override val visibleNameWithLogin: String get() = fullName

    override val visibleNameWithEmail: String get() = fullName

    override val visibleName: String get() = fullName
}
