/*
 * An entity with created and updated numbers and an updatedBy user.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.persistent.user.XdUser

interface XdUpdateAware {
    var created: Long
    var updated: Long
    var updatedBy: XdUser
}
