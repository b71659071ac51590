/*
 * Registers itself as the persistent class for "UserGroupRoot" entities and builds roots that each
 * come with a freshly made all-users group attached. The static constructor() fetches the instance
 * stored by run() and calls its _constructor, so run() is expected to have registered it first.
 * The all-users accessors hand off to UserGroupImpl and wrap its group in a one-element sequence.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserGroupRootImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "UserGroupRoot";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity result = super._constructor(_entityType_);
    // every root owns the "All Users" group
    Entity allUsersGroup = UserGroupImpl.constructor(UserGroupImpl.getAllUsersGroupNameInLocale(), true, true);
    // Links the new group to the root through an aggregation, setting the root's "roots" side and
    // the group's "root" side in one call.
    AggregationAssociationSemantics.setManyToOne(result, "roots", "root", allUsersGroup);
    return result;
  }

  static public Entity constructor() {
    return ((UserGroupRootImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Takes the first element of the one-element sequence, so it returns the same group
   * UserGroupImpl.getAllUsersGroup() yields.
   */
  public static Entity getAllUsersGroup() {
    return QueryOperations.getFirst(getAllUsersGroupSequence());
  }

  /**
   * The sequence form lets callers concatenate the all-users group ahead of other group queries,
   * as UserImpl does.
   */
  public static Iterable<Entity> getAllUsersGroupSequence() {
    return QueryOperations.singleton(UserGroupImpl.getAllUsersGroup());
  }
}
