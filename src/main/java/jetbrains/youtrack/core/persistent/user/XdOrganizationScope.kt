/*
 * Models an access scope bound to one organization. getOrCreate goes through findOrNew: it returns
 * the scope whose organization link matches, and only when none matches does it create one and set
 * that link. The composite index keeps one scope per organization, and deleting the organization
 * cascades to its scope.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdOrganization
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1
import kotlin.reflect.KProperty1

open class XdOrganizationScope(entity: Entity) : XdAccessScope(entity) {
    companion object : XdNaturalEntityType<XdOrganizationScope>("OrganizationScope", TransientStoreContainer) {
        fun getOrCreate(organization: XdOrganization) =
                findOrNew(XdOrganizationScope.query(XdOrganizationScope::organization eq organization)) {
                    this.organization = organization
                }

        /**
         * Uniqueness index over the organization link alone, so two scopes cannot reference the
         * same organization.
         */
        override val compositeIndices: List<List<KProperty1<XdOrganizationScope, *>>>
            get() = listOf(listOf(XdOrganizationScope::organization))
    }

    var organization by xdLink1(XdOrganization, onTargetDelete = OnDeletePolicy.CASCADE)

    override val debugDescription: String
        get() = "organization ${organization.xdId}"
}
