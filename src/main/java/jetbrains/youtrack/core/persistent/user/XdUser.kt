/*
 * Defines the persistent user entity. The companion object finds users by login, lists all users,
 * finds the root user and generates unused logins. Each instance holds profile fields and links to
 * groups, issues and organizations, and derives display names from them. Creating a user through
 * the companion's new runs register before the caller's initializer, so every user made that way
 * gets a registration time, a type and a pass through the registration handlers. Before each
 * flush, beforeFlush blocks renaming the guest account, rejects invalid logins on ordinary users
 * and fills an empty full name from the login.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.SecretProviderEntity
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.fieldLengthConstraint
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.user.UserRegistrationHandlers
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdNaturalWrapper
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.simple.length
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

import org.apache.commons.lang3.RandomStringUtils

@ApiClass
@ApiDoc("Represents a user account in YouTrack.")
open class XdUser(entity: Entity) : XdAuthorityHolder(entity), SecretProviderEntity {

    companion object : XdNaturalEntityType<XdUser>("User", TransientStoreContainer), XdNaturalWrapper, KLoggable {

        override val logger: KLogger = logger()

        val securityLogger: KLogger = logger("security")

        const val GUEST_LOGIN = "guest"

        /**
         * Matches the "login" property exactly in the current persistent session, wraps the result
         * in the current transient session and returns the first hit, or null when nothing
         * matches.
         */
        fun findUser(login: String): XdUser? {
            val transientSession = DnqUtils.getCurrentTransientSession()
            val persistentSession = DnqUtils.getCurrentPersistentSession()
            return QueryOperations.getFirst(transientSession.createPersistentEntityIterableWrapper(persistentSession.find("User", "login", login)))
                    ?.toXd<XdUser>()
        }

        /**
         * Because register runs first, the initializer can overwrite the registration time or type
         * that register sets (type defaults to STANDARD_USER).
         */
        override fun new(init: XdUser.() -> Unit): XdUser = super.new {
            register()
            init()
        }

        override fun naturalWrap(entity: Entity): XdUser = XdUser(entity)

        /**
         * Lists every "User" entity through the persistent session and the transient wrapper,
         * rather than through the query DSL that findRoot uses.
         */
        fun getAllUsers(): XdQuery<XdUser> {
            val transientSession = DnqUtils.getCurrentTransientSession()
            val persistentSession = DnqUtils.getCurrentPersistentSession()
            return transientSession.createPersistentEntityIterableWrapper(persistentSession.getAll("User")).asQuery(XdUser)
        }

        /**
         * If several users have root set, only the first match is returned.
         */
        fun findRoot(): XdUser? = query(XdUser::root eq true).firstOrNull()

        /**
         * Returns base unchanged when no user has it as a login. Otherwise each retry appends four
         * random alphanumeric characters to base itself, not to the previous attempt. For example,
         * a taken "john" is retried as something like "johnA3k9". The loop has no attempt limit.
         */
        fun generateUniqueLogin(base: String): String {
            var attempt = base
            do {
                if (query(XdUser::login eq attempt).isEmpty) {
                    return attempt
                } else {
                    attempt = base + RandomStringUtils.randomAlphanumeric(4)
                }
            } while (true)
        }
    }

    @ApiDoc("The login of the user.")
    var login by xdRequiredStringProp(true, false, null, "<no user>", fieldLengthConstraint)

    var password by xdRequiredStringProp()

    var salt by xdRequiredStringProp()

    @ApiDoc("The email address of the user.")
    var email by xdStringProp()

    @ApiDoc("Indicates whether the user has a verified email address in their profile.\n")
    @ApiSince("2023.1")
    var isEmailVerified by xdBooleanProp()

    @ApiDoc("The full name of the user as seen in their profile.")
    var fullName by xdRequiredStringProp() {
        length(max = 1024)
    }

    /**
     * Deleting the user cascades to its draft issues, while deleting a draft only clears its link.
     */
    val draft by xdLink0_N(
        XdIssue::draftOwner,
        dbPropertyName = "draft",
        dbOppositePropertyName = "draftOwner",
        onDelete = OnDeletePolicy.CASCADE,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    var banned by xdBooleanProp()

    var banBadge by xdStringProp()

    override var secret by xdRequiredStringProp()

    var root by xdBooleanProp()

    val groups by xdLink0_N(XdUserGroup::users)

    val permittedIssues by xdLink0_N(XdIssue::permittedUser)

    var type by xdLink1(XdUserType)

    var requireTwoFactorAuthentication by xdBooleanProp()

    var hasTwoFactorAuthentication by xdBooleanProp()

    val ownOrganizations by xdLink0_N(XdOrganization::ownUsers)

    val transitiveOrganizations by xdLink0_N(XdOrganization::transitiveUsers)

    @ApiDoc("The date when the user was registered.")
    @ApiSince("2024.3")
    @ApiVisualIgnore
    var registered by xdLongProp()

    /**
     * Gives "Ann Lee (alee)", or just "alee" when the full name is empty.
     */
    open val visibleNameWithLogin: String
        get() = if (fullName.isEmpty()) {
            login
        } else {
            "$fullName ($login)"
        }

    /**
     * Appends the email after a space when it is set; a null or empty email gives just
     * visibleNameWithLogin.
     */
    open val visibleNameWithEmail: String
        get() = if (email.isNullOrEmpty()) {
            visibleNameWithLogin
        } else {
            "$visibleNameWithLogin $email"
        }

    open val visibleName: String
        get() = when {
            fullName.isNotEmpty() -> fullName
            else -> login
        }

    /**
     * Returns only the direct group links; isInGroup separately treats any all-users group as
     * containing everyone.
     */
    open fun getUserGroupsExcludingAllUserGroups(): XdQuery<XdUserGroup> = groups

    fun isGuest(): Boolean = login == GUEST_LOGIN

    open fun isSystem(): Boolean = false

    open fun isService(): Boolean = false

    fun isSpecial(): Boolean = isGuest() || isSystem() || isService()

    /**
     * As defined here, this is the negation of isSpecial; subclasses may override either check.
     */
    open fun hasSearchRequest(): Boolean = !isGuest() && !isSystem() && !isService()

    override fun beforeFlush() {

        // Applies only to stored entities whose previous login was the guest login and has
        // changed, so a new entity never hits this check.
        if (!isNew && getOldValue(XdUser::login) == GUEST_LOGIN && hasChanges(XdUser::login)) {
            throw ConstraintsValidationException(
                UserConstraintValidationException(
                    localizer.localizedMsg("User.The_operation_is_prohibited_for_guest"),
                    entity
                )
            )
        }
        if (!isSystem() && !isService()) {
            // Validates only when the entity is new or its login changed, so an existing invalid
            // login still flushes while it is untouched.
            if (!LoginUtils.isValidLogin(login) && (isNew || hasChanges(XdUser::login))) {
                throw ConstraintsValidationException(
                    UserConstraintValidationException(
                        localizer.localizedMsg("User.{0}_is_not_a_valid_user_login", login),
                        entity
                    )
                )
            }
        }
        if (isNew || hasChanges(XdUser::fullName)) {
            // getSafe is used because the required property may still be unset on a new entity.
            if (getSafe(XdUser::fullName).isNullOrEmpty()) {
                fullName = login
            }
        }
    }

    open fun isInGroup(group: XdUserGroup): Boolean = group.allUsersGroup || group in groups

    /**
     * Stamps the current epoch milliseconds and the type. It then looks up the handlers bean under
     * the class's simple name with a lowercase first letter, "userRegistrationHandlers", and
     * passes this user to it.
     */
    fun register(type: XdUserType = XdUserType.STANDARD_USER) {
        this.registered = System.currentTimeMillis()
        this.type = type
        val handlers = ServiceLocator.getBean(UserRegistrationHandlers::class.java.simpleName.replaceFirstChar { it.lowercase() }) as UserRegistrationHandlers
        handlers.register(this)
    }
}
