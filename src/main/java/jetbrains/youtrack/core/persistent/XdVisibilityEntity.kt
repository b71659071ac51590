/*
 * Restricts an entity to permitted users and groups. It counts as secured once either set is
 * non-empty, and clearing both sets lifts the restriction.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.SecurityCompatible
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.isNotEmpty

interface XdVisibilityEntity : SecurityCompatible {

    override val permittedGroup: XdMutableQuery<XdUserGroup>
    override val permittedUser: XdMutableQuery<XdUser>

    val isSecured: Boolean
        get() = permittedGroup.isNotEmpty || permittedUser.isNotEmpty

    /**
     * After both clears, isSecured reads false.
     */
    fun removeVisibilitySettings() {
        permittedUser.clear()
        permittedGroup.clear()
    }
}
