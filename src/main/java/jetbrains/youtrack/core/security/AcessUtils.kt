package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.lastOrNull

/**
 * Banned is checked before system, so a banned system user still gets nothing. Without a
 * principal, the default user throws UNAUTHORIZED.
 */
inline fun <reified T : XdEntity> Sequence<T>.filterReadAccessible(user: XdUser = loggedInUser): Sequence<T> {
    if (user.banned) {
        return emptySequence()
    }
    // let system user view everything
    if (user.isSystem()) {
        return this
    }
    // Lazy: each element is checked only while the sequence is iterated, against the user resolved
    // at call time.
    return this.filter { getSecurity().isAccessible(it, user = user) }
}

inline fun <reified T : XdEntity> Iterable<T>.filterReadAccessible(user: XdUser = loggedInUser): Iterable<T> {
    if (user.banned) {
        return emptyList()
    }
    // let system user view everything
    if (user.isSystem()) {
        // This returns the receiver itself, not a copy. The filter path below returns a new List.
        return this
    }
    return this.filter { getSecurity().isAccessible(it, user = user) }
}

fun XdEntity.isAccessible(operation: Operation = Operation.READ, user: XdUser = loggedInUser): Boolean {
    return getSecurity().isAccessible(this, operation, user)
}

inline fun Operation.isRead(): Boolean {
    // READ_BASIC counts as a read, so both read levels take the same read-only paths.
    return this == Operation.READ || this == Operation.READ_BASIC
}


/**
 * No permitted groups and no permitted users means every user is permitted. A reporter is only let
 * in through permittedUser, never through a group.
 */
fun SecurityCompatible.isPermitted(user: XdUser): Boolean {
    return if (this.permittedGroup.lastOrNull() == null) {
        // permitted group is empty: with no permitted users either, entity is accessible by all users,
        // otherwise only by the permitted users
        this.permittedUser.lastOrNull() == null || this.permittedUser.contains(user)
    } else {
        // do not permit reporters to access entities by permitted groups
        user.type != XdUserType.REPORTER && getSecurity().hasAnyGroup(user, this.permittedGroup)
                // a user contained in permitted users can also access the entity
                || this.permittedUser.contains(user)
    }
}
