/*
 * Pairs a project with a required per-project number; each concrete subclass decides in
 * findDocument how that pair resolves to a document. Keys are kept in the transient store as
 * ProjectDocumentKey.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredLongProp

abstract class XdProjectDocumentKey(entity: Entity) : XdEntity(entity) {

    /**
     * CASCADE deletes this key whenever its project is deleted.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    var numberInProject by xdRequiredLongProp()

    abstract fun findDocument(): XdProjectDocument?

    companion object: XdNaturalEntityType<XdProjectDocumentKey>("ProjectDocumentKey", TransientStoreContainer)

}
