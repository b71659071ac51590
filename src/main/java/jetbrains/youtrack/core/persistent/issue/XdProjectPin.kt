/*
 * Persistent record of whether one user has pinned one project; both links are required.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdBooleanProp

open class XdProjectPin(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectPin>("ProjectPin", TransientStoreContainer)

    var pinned: Boolean by xdBooleanProp()
    /**
     * With CASCADE, deleting the linked user or project also deletes this pin record.
     */
    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
}
