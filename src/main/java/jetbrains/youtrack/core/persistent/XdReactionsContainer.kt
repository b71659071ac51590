/*
 * Exposes a reaction query along with an optional order string and an id.
 */
package jetbrains.youtrack.core.persistent

import kotlinx.dnq.query.XdMutableQuery

interface XdReactionsContainer {
    val reactions: XdMutableQuery<XdReaction>
    var reactionOrder: String?
    val xdId: String
}
