package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity

interface EntitySecurity<T : XdEntity> {

  /**
   * Return true if operation on xdEntity is permitted. If other types of operations are not used
   * use only READ check in that method
   *
   * @param xdEntity - xdEntity to check operation on
   * @param operation - operation enum
   * @return true if operation is permitted
   */
  fun isAccessible(xdEntity: T, operation: Operation = Operation.READ, user: XdUser = loggedInUser): Boolean
}
