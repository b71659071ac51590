/*
 * Records one reaction string left by a user and keeps it in the transient store.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import kotlin.reflect.KMutableProperty1

class XdReaction(entity: Entity) : XdEntity(entity) {
    var author by xdLink1(XdUser)
    var reaction by xdStringProp()

    companion object : XdNaturalEntityType<XdReaction>("Reaction", TransientStoreContainer) {
        // DNQ treats a composite index as a uniqueness constraint, so no two Reaction entities may
        // share the same author and reaction string.
        override val compositeIndices: List<List<KMutableProperty1<XdReaction, *>>> =
                listOf(listOf(XdReaction::author, XdReaction::reaction)
                )
    }
}
