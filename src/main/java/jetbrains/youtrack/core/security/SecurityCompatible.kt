package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery

/**
 * The visibility of an entity: the groups and users permitted to it, and its owner.
 */
interface SecurityCompatible {
    val permittedGroup: XdQuery<XdUserGroup>
    val permittedUser: XdQuery<XdUser>
    val permittedOwner: XdUser
}
