// Stand-in for the entity store's typed layer: what a delete does to linked entities.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity

sealed class OnDeletePolicy {
    /** The link is removed. */
    object CLEAR : OnDeletePolicy()

    /** The linked entity is deleted too. */
    object CASCADE : OnDeletePolicy()

    /** The delete fails while the link exists. */
    object FAIL : OnDeletePolicy()

    /** The delete fails with message(entities of one type linked this way, the deleted entity). */
    class FAIL_PER_TYPE(val message: (linkedEntities: List<XdEntity>, entity: XdEntity) -> String) : OnDeletePolicy()
}
