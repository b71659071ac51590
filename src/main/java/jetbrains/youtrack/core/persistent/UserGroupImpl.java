/*
 * Persistent behaviour for user groups, including the special All Users group, which cannot be
 * deleted and whose members are every user. The constructor overloads chain down to one full
 * _constructor, which by default attaches the group to the "userGroupRoot" aggregation and logs
 * the creation to the "security" log. The static helpers look groups up by name or fetch the All
 * Users group from a Spring bean.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

public class UserGroupImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserGroup";

  public static final int ICON_MAX_WIDTH = 16;
  public static final int ICON_MAX_HEIGHT = 16;

  private static final org.apache.commons.logging.Log securityLog = org.apache.commons.logging.LogFactory.getLog("security");

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * When doNotCallGetRoot is false, the new group becomes an aggregated child of the
   * "userGroupRoot" bean through its "roots" link. The log line falls back to the localized All
   * Users name when the name reads as null.
   */
  protected Entity _constructor(final String name, final boolean isAllUsersGroup, final boolean doNotCallGetRoot, final String _entityType_) {
    Entity _this = super._constructor(_entityType_);
    if (!doNotCallGetRoot) {
      AggregationAssociationSemantics.setManyToOne(((Entity) ServiceLocator.getBean("userGroupRoot")), "roots", "root", _this);
    }
    PrimitiveAssociationSemantics.set(_this, "name", name, String.class);
    PrimitiveAssociationSemantics.set(_this, "allUsersGroup", isAllUsersGroup, Boolean.class);
    securityLog.info((isAllUsersGroup ? "all users group " : "group ") + (String) PrimitiveAssociationSemantics.get(_this, "name", String.class, getAllUsersGroupNameInLocale()) + " created");
    return _this;
  }

  protected Entity _constructor(final String name, final boolean isAllUsersGroup, final String _entityType_) {
    return _constructor(name, isAllUsersGroup, false, _entityType_);
  }

  protected Entity _constructor(final String name, final String _entityType_) {
    return _constructor(name, false, _entityType_);
  }

  /**
   * With no arguments a group is named "New Users Group", is not the All Users group, and is
   * attached to the root.
   */
  protected Entity _constructor(final String _entityType_) {
    return _constructor("New Users Group", false, _entityType_);
  }

  /**
   * Deleting the All Users group always throws a ConstraintsValidationException. If the entity is
   * already marked removed, the inner exception carries only the message; otherwise it also
   * carries the entity. Other groups are logged, with their description in parentheses when one
   * exists, before the parent destructor runs.
   */
  public void destructor(final Entity _this) {
    if ((Boolean) PrimitiveAssociationSemantics.get(_this, "allUsersGroup", Boolean.class, null)) {
      throw EntityOperations.isRemoved(_this) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_delete_All_Users_group"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserGroup.Can_t_delete_All_Users_group"), (TransientEntity) _this));
    }
    final String description = (String) PrimitiveAssociationSemantics.get(_this, "description", String.class, null);
    securityLog.info("group " + (String) PrimitiveAssociationSemantics.get(_this, "name", String.class, getAllUsersGroupNameInLocale()) + (description == null ? " deleted" : " (" + description + ") deleted"));
    super.destructor(_this);
  }

  /**
   * For the All Users group this returns every user rather than its own "users" links, so its
   * membership is never stored per user.
   */
  public Iterable<Entity> getUsers(Entity _this) {
    return ((Boolean) PrimitiveAssociationSemantics.get(_this, "allUsersGroup", Boolean.class, null)) ? UserImpl.all() : AssociationSemantics.<Entity>getToMany(_this, "users");
  }

  /**
   * Counts whatever getUsers returns, so for the All Users group this is the total number of
   * users.
   */
  public long getUsersCount(Entity _this) {
    return QueryOperations.getSize(getUsers(_this));
  }

  /**
   * Delegates to the User class's permission check for the "UserGroup" type. The group itself is
   * not consulted, so every group gets the same answer for a given user and operation.
   */
  public boolean isAccessible(Operation operation, Entity forUser, Entity _this) {
    UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(forUser, "User");
    return user.hasPermission("UserGroup", operation, forUser);

  }

  /**
   * Package-private entry point, the only static constructor here that can skip attaching the
   * group to the root.
   */
  static Entity constructor(String name, boolean isAllUsersGroup, boolean doNotCallGetRoot) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, isAllUsersGroup, doNotCallGetRoot, __ENTITY_TYPE__);
  }

  private static Entity constructor(String name, boolean isAllUsersGroup) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, isAllUsersGroup, __ENTITY_TYPE__);
  }

  public static Entity constructor(String name) {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity getAllUsersGroup() {
    return ((Entity) ServiceLocator.getBean("allUsersGroup"));
  }

  /**
   * Returns the first group whose name matches exactly.
   */
  public static Entity findUserGroup(String groupName) {
    return QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", groupName)));
  }

  /**
   * Uses the server locale from its provider bean, not any per-user locale.
   */
  public static String getAllUsersGroupNameInLocale() {
    final Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    return localizer.getMsgInLocale("youtrack.group.all_users_name", ((ServerLocaleProvider) ServiceLocator.getBean("serverLocaleProvider")).getServerLocale());
  }

  public static String getFieldType() {
    return "UserGroup.fieldType";
  }

}
