/*
 * Persistent class for "User" entities: builds users through several constructor overloads, checks
 * them in the before-flush trigger, and answers naming, group-membership and permission questions.
 * The static constructor(...) methods fetch the instance registered by run() and dispatch to the
 * matching _constructor. The no-argument and login overloads call register(), which stamps the
 * registration time, notifies registration handlers and writes to the "security" log; the fake and
 * full-field overloads do not. Permission checks go to the "security" and "permissionAux" beans,
 * and group queries put the all-users group from UserGroupRootImpl ahead of the user's explicit
 * "groups" link.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.user.BaseUserImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.PermissionAux;
import jetbrains.youtrack.core.security.Security;
import jetbrains.youtrack.core.user.UserRegistrationHandlers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class UserImpl extends BaseUserImpl {
  private static String __ENTITY_TYPE__ = "User";
  /**
   * Compared against the previous login in the flush trigger and against the current login in
   * isGuest.
   */
  public static final String GUEST_LOGIN = "guest";
  public static final String VOTED_ISSUES_VIEW_NAME = "Voted Issues";
  /**
   * Shared by register() and destructor(), so creation and deletion of users both show up in the
   * "security" log.
   */
  private static final Log securityLog = LogFactory.getLog("security");

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // register() runs after the base constructor so the entity already exists when its timestamp
    // is set and handlers receive it.
    Entity result = super._constructor(_entityType_);
    register(result);
    return result;
  }


  /**
   * Forwards with allowBanned false to the three-argument overload.
   */
  protected Entity _constructor(String login, String _entityType_) {
    return _constructor(login, false, _entityType_);
  }

  protected Entity _constructor(String login, boolean allowBanned, String _entityType_) {
    Entity result = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(result, "login", login, String.class);
    PrimitiveAssociationSemantics.setHashed(result, "password", "");
    register(result);
    return result;
  }

  /**
   * Builds a bare entity without register(), so no registration time, handler call or creation log
   * entry is produced.
   */
  protected Entity _constructor(boolean fake, String _entityType_) {
    return super._constructor(_entityType_);
  }

  /**
   * An empty or null name is stored as null in fullName. Like the fake overload, this path skips
   * register().
   */
  protected Entity _constructor(String login, String email, String password, String name, String _entityType_) {
    Entity result = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(result, "login", login, String.class);
    PrimitiveAssociationSemantics.set(result, "email", email, String.class);
    PrimitiveAssociationSemantics.setHashed(result, "password", password);
    PrimitiveAssociationSemantics.set(result, "fullName", (name != null && name.length() > 0 ? name : null), String.class);
    return result;
  }

  @Override
  public void destructor(Entity _this) {
    // Users that were never saved (still new) are removed without a deletion entry in the security
    // log.
    if (!EntityOperations.isNew(_this)) securityLog.info("user " + getVisibleNameWithLogin(_this) + " deleted");
    super.destructor(_this);
  }

  @Override
  public String getDisplayName(Entity _this) {
    // The inherited result is discarded. The message uses the login as it was before changes in
    // this transaction, with "<no user>" as the fallback.
    super.getDisplayName(_this);
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.user_{user_name}", new Object[]{PrimitiveAssociationSemantics.getOldValue((TransientEntity) _this, "login", String.class, "<no user>")});
  }

  /**
   * The timestamp is set before the handlers run, so they see a registered value; the log uses
   * "<no user>" when login is unset.
   */
  public void register(Entity user) {
    PrimitiveAssociationSemantics.set(user, "registered", System.currentTimeMillis());
    ((UserRegistrationHandlers) ServiceLocator.getBean("userRegistrationHandlers")).register(user);
    securityLog.info("user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>") + " created");
  }

  @Override
  public void executeBeforeFlushTrigger(Entity _this) {
    // Runs the inherited trigger first, then the guest check, the login-validity check and the
    // full-name fallback in that order; a thrown exception stops the later steps.
    super.executeBeforeFlushTrigger(_this);
    // the guest user must keep its login
    if (!EntityOperations.isNew(_this) && nullSafeEquals(PrimitiveAssociationSemantics.getOldValue((TransientEntity) _this, "login", String.class, "<no user>"), GUEST_LOGIN) && EntityOperations.hasChanges((TransientEntity) _this, "login")) {
      // Fires only for a saved user whose previous login was "guest" and whose login changed, so a
      // new user may be created with that login. When the entity is being removed the exception is
      // built without the entity reference, otherwise it carries it.
      throw (EntityOperations.isRemoved(_this) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.The_operation_is_prohibited_for_guest", new Object[0]))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.The_operation_is_prohibited_for_guest", new Object[0]), (TransientEntity) _this))
      );
    }
    // ordinary users need a valid login when created or renamed
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).isSystem(_this) && !((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).isService(_this) && !LoginUtils.isValidLogin(PrimitiveAssociationSemantics.get(_this, "login", String.class, null)) && (EntityOperations.isNew(_this) || EntityOperations.hasChanges((TransientEntity) _this, "login"))) {
      // Skipped when isSystem or isService is true; both return false here but are public and can
      // be overridden. It applies only to new users or changed logins, so an existing invalid
      // login survives edits to other fields.
      throw (EntityOperations.isRemoved(_this) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.{0}_is_not_a_valid_user_login", new Object[]{PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>")}))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("User.{0}_is_not_a_valid_user_login", new Object[]{PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>")}), (TransientEntity) _this))
      );
    }
    // fall back to the login when no full name is set
    if (EntityOperations.hasChanges((TransientEntity) _this, "login") && isEmpty_xudj6d_a0a3a9(PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null))) {
      // Example: login changed to "jdoe" while fullName is null or "" sets fullName to "jdoe"; a
      // user with fullName "John" keeps it.
      PrimitiveAssociationSemantics.set(_this, "fullName", PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>"), String.class);
    }
  }

  public long getPersistentLocalId(Entity _this) {
    // Returns only the local part of the entity id.
    return _this.getId().getLocalId();
  }

  public String getVisibleName(Entity _this) {
    // Prefers a non-empty fullName and falls back to the login, then to "<no user>".
    return isEmpty_xudj6d_a0a0a11(PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null)) ? PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>") : PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null);
  }

  public String getVisibleNameWithLogin(Entity _this) {
    // Example: fullName "Ann Lee" and login "alee" give "Ann Lee (alee)"; with no full name the
    // result is just "alee".
    return isEmpty_xudj6d_a0a0a21(PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null)) ? PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>") : PrimitiveAssociationSemantics.get(_this, "fullName", String.class, null) + " (" + PrimitiveAssociationSemantics.get(_this, "login", String.class, "<no user>") + ")";
  }

  public String getVisibleNameWithLoginAndEmail(Entity _this) {
    String result = getVisibleNameWithLogin(_this);
    if (isNotEmpty_xudj6d_a0b0n(PrimitiveAssociationSemantics.get(_this, "email", String.class, null))) {
      // A space and the email are appended only when the email is non-empty, so users without
      // email get the same result as getVisibleNameWithLogin.
      result += ' ' + PrimitiveAssociationSemantics.get(_this, "email", String.class, null);
    }
    return result;
  }

  public boolean isBanned(Entity _this) {
    return PrimitiveAssociationSemantics.get(_this, "banned", Boolean.class, null);
  }

  public boolean bannedHasChanges(Entity _this) {
    return EntityOperations.hasChanges((TransientEntity) _this, "banned");
  }

  /**
   * The all-users group always comes first; the explicit "groups" link is appended after it, as
   * getUserGroupsExcludingAllUsersGroup shows the link alone.
   */
  public Iterable<Entity> getUserGroups(Entity _this) {
    final Iterable<Entity> allUsersGroup = UserGroupRootImpl.getAllUsersGroupSequence();
    final Iterable<Entity> groups = AssociationSemantics.getToMany(_this, "groups");
    return QueryOperations.concat(allUsersGroup, groups);
  }

  public boolean hasPermission(Permission permission, Entity _this) {
    return ((Security) ServiceLocator.getBean("security")).hasPermission(_this, permission);
  }

  public boolean hasPermission(String persistentClass, Operation operation, Entity _this) {
    // Resolves the Permission for the class name and operation through permissionAux, then uses
    // the global check below.
    Permission permission = ((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission(persistentClass, operation);
    return hasPermission(permission, _this);
  }

  /**
   * Project-scoped variant: the project is passed to the security bean along with the user and
   * permission.
   */
  public boolean hasPermission(Permission permission, Entity project, Entity _this) {
    return ((Security) ServiceLocator.getBean("security")).hasPermission(_this, permission, project);
  }

  public boolean hasPermission(String persistentClass, Operation operation, Entity project, Entity _this) {
    Permission permission = ((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission(persistentClass, operation);
    return hasPermission(permission, project, _this);
  }

  public boolean isInGroup(String groupName, Entity _this) {
    // Takes the first group with that exact name; an unknown name returns false before the entity
    // overload, which treats a null group as a match, is reached.
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", groupName)));
    if (EntityOperations.equals(group, null)) return false;
    return isInGroup(group, _this);
  }

  public boolean isInGroup(Entity group, Entity _this) {
    // A null group or a group flagged allUsersGroup counts as membership without a lookup; any
    // other group is searched in getUserGroups.
    if (!EntityOperations.equals(group, null) && !PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
      return QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(_this, "User")).getUserGroups(_this), group);
    }
    return true;
  }

  public Iterable<Entity> getUserGroupsExcludingAllUsersGroup(Entity _this) {
    return AssociationSemantics.getToMany(_this, "groups");
  }

  public Iterable<Entity> getVisibleUserGroupsSorted(final Entity _this) {
    // With READ_USERGROUP the user sees every non-all-users group that passes
    // UserGroupImpl.isAccessible for READ; without it only the user's own groups. Both lists are
    // sorted by name ascending and follow the all-users group.
    if (hasPermission(Permission.READ_USERGROUP, _this)) {
      return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(),
          QueryOperations.query((Sequence.fromIterable(QueryOperations.queryGetAll("UserGroup")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return !PrimitiveAssociationSemantics.get(it, "allUsersGroup", Boolean.class, null) && ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).isAccessible(Operation.READ, _this, it);
            }
          })), "UserGroup", new SortByProperty(null, "name", true)));
    } else return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), QueryOperations.query(getUserGroupsExcludingAllUsersGroup(_this), "UserGroup", new SortByProperty(null, "name", true)));
  }

  public boolean isGuest(Entity _this) {
    return PrimitiveAssociationSemantics.get(_this, "login", String.class, null).equals(UserImpl.GUEST_LOGIN);
  }

  public boolean isAccessible(Operation operation, Entity forUser, Entity _this) {
    // Access is granted to the user itself or to a holder of the "User" permission for the
    // operation, but DELETE is refused for any entity whose "root" flag is true, even for the user
    // itself.
    return (EntityOperations.equals(forUser, _this) || ((UserImpl) DnqUtils.getPersistentClassInstance(forUser, "User")).hasPermission("User", operation, forUser)) && (operation != Operation.DELETE || !PrimitiveAssociationSemantics.get(_this, "root", Boolean.class, null));
  }

  public boolean hasAccessToCommands(Entity _this) {
    // True when any one of the four issue-related permissions is held.
    return hasPermission(Permission.UPDATE_ISSUE, _this) || hasPermission(Permission.PRIVATE_UPDATE_ISSUE, _this) || hasPermission(Permission.CREATE_COMMENT, _this) || hasPermission(Permission.LINK_ISSUE, _this);
  }

  /**
   * Both flags exempt a user from login validation in the flush trigger.
   */
  public boolean isSystem(Entity _this) {return false;}

  public boolean isService(Entity _this) {return false;}

  static public Entity constructor() {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  static public Entity constructor(String login) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, __ENTITY_TYPE__);
  }

  static public Entity constructor(String login, boolean allowBanned) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, allowBanned, __ENTITY_TYPE__);
  }

  protected static Entity constructor(boolean fake) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(fake, __ENTITY_TYPE__);
  }

  private static Entity constructor(String login, String email, String password, String name) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, email, password, name, __ENTITY_TYPE__);
  }

  public static Entity findUser(String login) {
    // A null login returns null without querying the store.
    if (login == null) return null;
    // Finds users by login through the persistent session and wraps the result for the current
    // transient session before taking the first.
    return QueryOperations.getFirst((DnqUtils.getCurrentTransientSession().createPersistentEntityIterableWrapper(DnqUtils.getCurrentPersistentSession().find("User", "login", login))));
  }

  public static Entity findRoot() {
    // Returns the first user whose "root" property is true.
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("root", Boolean.TRUE))
    );
  }

  public static Iterable<Entity> filterBanned(Iterable<Entity> users, boolean banned) {
    // The non-banned branch negates banned == TRUE, so users whose flag is false or unset both
    // count as not banned.
    return (banned ?
        QueryOperations.query(users, "User", new PropertyEqual("banned", Boolean.TRUE)) :
        QueryOperations.query(users, "User", new UnaryNot(new PropertyEqual("banned", Boolean.TRUE)))
    );
  }

  public static Iterable<Entity> all() {
    return (DnqUtils.getCurrentTransientSession().createPersistentEntityIterableWrapper(DnqUtils.getCurrentPersistentSession().getAll("User")));
  }

  /**
   * Builds a creator whose query narrows the parent's result by each field named in queriedParams
   * and whose created() sets all four fields. Example: queriedParams {"login"} matches on login
   * only, and a new user still gets email, hashed password and fullName. An empty name becomes
   * null in both query and assignment.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(final String entityType, final String login, final String email, final String password, final String name, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final String __login = login;
    final String __email = email;
    final String __password = password;
    final String __fullName = (name != null && name.length() > 0 ? name : null);
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("login")) {
          result = QueryOperations.query(result, "User", new PropertyEqual("login", __login));
        }
        if (queriedParams.contains("email")) {
          result = QueryOperations.query(result, "User", new PropertyEqual("email", __email));
        }
        if (queriedParams.contains("password")) {
          result = QueryOperations.query(result, "User", new PropertyEqual("password", __password));
        }
        if (queriedParams.contains("fullName")) {
          result = QueryOperations.query(result, "User", new PropertyEqual("fullName", __fullName));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        // The parent's created() runs first so its setup happens before the user fields are
        // written.
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "login", __login, String.class);
        PrimitiveAssociationSemantics.set(entity, "email", __email, String.class);
        PrimitiveAssociationSemantics.setHashed(entity, "password", __password);
        PrimitiveAssociationSemantics.set(entity, "fullName", __fullName, String.class);
      }
    };
  }

  public static Entity findOrCreate(String login, String email, String password, String name, String[] queriedParams) {
    // The array of field names is turned into a set that decides which fields the query matches
    // on.
    final DnqUtils.QueryingEntityCreator creator = UserImpl.getEntityCreator(__ENTITY_TYPE__, login, email, password, name, BasePersistentClassImpl.buildSet(queriedParams));
    // Creation goes through the "transientEntityStore" bean; the creator either returns a queried
    // match or creates and fills a new user.
    return creator.create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  private static boolean nullSafeEquals(Object what, Object to) {
    // Two nulls are equal; a null compared with a non-null value is not. Example: (null, "guest")
    // gives false.
    return what != null ? what.equals(to) : what == to;
  }

  /**
   * Each of these helpers applies the same null-or-zero-length test, and the last one negates it.
   */
  public static boolean isEmpty_xudj6d_a0a3a9(String str) {
    return (str == null || str.length() == 0);
  }

  public static boolean isEmpty_xudj6d_a0a0a11(String str) {
    return (str == null || str.length() == 0);
  }

  public static boolean isEmpty_xudj6d_a0a0a21(String str) {
    return (str == null || str.length() == 0);
  }

  public static boolean isNotEmpty_xudj6d_a0b0n(String v) {
    return (v != null && v.length() > 0);
  }
}
