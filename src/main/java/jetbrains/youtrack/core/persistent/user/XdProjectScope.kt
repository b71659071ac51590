/*
 * Represents an access scope tied to one project and kept in the transient store. Callers get it
 * through getOrCreate, which reuses the scope already linked to the project instead of making
 * another one. The composite index over the project link declares that link as the scope's key.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1
import kotlin.reflect.KProperty1

open class XdProjectScope(entity: Entity) : XdAccessScope(entity) {

    companion object : XdNaturalEntityType<XdProjectScope>("ProjectScope", TransientStoreContainer) {
        fun getOrCreate(project: XdProject): XdProjectScope {
            // findOrNew runs the query and returns a match if one exists; only when nothing
            // matches does it create an entity and run the block to set its project.
            return findOrNew(XdProjectScope.query(XdProjectScope::project eq project)) {
                this.project = project
            }
        }

        override val compositeIndices = listOf(
            listOf<KProperty1<XdProjectScope, *>>(XdProjectScope::project)
        )
    }

    /**
     * A required link; CASCADE means deleting the project also deletes this scope.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    override val debugDescription: String get() = "project ${project.xdId}"
}
