/*
 * Persistent behaviour for project entities: creation with a name and short name, ordering, access
 * checks, deletion cleanup and issue-number bookkeeping. The static constructor and finder methods
 * are the entry points, and the instance methods are called per entity with that entity passed in.
 * Deletion detaches user roles before the parent destructor runs, and a trigger trims both names
 * before each flush. Security-relevant creation and deletion events go to the "security" log.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;
import java.util.Comparator;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.PermissionAux;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectImpl extends IssueFolderImpl {
  private static String __ENTITY_TYPE__ = "Project";

  /**
   * Orders projects by name with case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
   * A null name sorts before any non-null name: comparing null with "A" returns -1, and two nulls
   * compare equal.
   */
  public static final Comparator<Entity> COMPARATOR = new Comparator<Entity>() {
    public int compare(Entity first, Entity second) {
      // a changed name is compared by its value before the change
      String name1 = EntityOperations.hasChanges((TransientEntity) first, "name") ? (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) first, "name", String.class, getNullName()) : (String) PrimitiveAssociationSemantics.get(first, "name", String.class, getNullName());
      String name2 = EntityOperations.hasChanges((TransientEntity) second, "name") ? (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) second, "name", String.class, getNullName()) : (String) PrimitiveAssociationSemantics.get(second, "name", String.class, getNullName());
      if (name1 != null && name2 != null) {
        return name1.compareTo(name2);
      } else if (name1 == null && name2 == null) {
        return 0;
      } else if (name1 == null) {
        return -1;
      }
      return 1;
    }
  };


  private final static org.apache.commons.logging.Log securityLog =
      org.apache.commons.logging.LogFactory.getLog("security");

  /**
   * Allows one or more ASCII letters, digits or underscores, so "MY_PROJ1" matches and "my-proj"
   * or an empty string does not.
   */
  public static final String PROJECT_SHORT_NAME_REGEX = "[a-zA-Z0-9_]+";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Sets both names on the new entity and logs the creation under the name given, before any
   * trimming is applied at flush.
   */
  protected Entity _constructor(final String name, final String shortName, final String _entityType_) {
    Entity _this = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(_this, "name", name, String.class);
    PrimitiveAssociationSemantics.set(_this, "shortName", shortName, String.class);
    securityLog.info("project " + name + " created");
    return _this;
  }

  /**
   * Only the "leader" link gets a custom message, which names each referencing project by its name
   * and short name. Any other link name falls back to the default violation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    if ("leader".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            @Override
            public String build(Iterable<Entity> entities, Entity entity, boolean oneMoreEntity) {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.leader_of_project_{project_name}_{project_short_name}", PrimitiveAssociationSemantics.get(entity, "name", String.class, null), PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null));
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * Removes this project from every UserRole that lists it in "projects". A role left with no
   * projects has its role link cleared and is deleted. Only after that is the deletion logged and
   * the parent destructor run, so the cleanup still sees the project's links.
   */
  public void destructor(final Entity _this) {
    Iterable<Entity> userRoles = Sequence.fromIterable(QueryOperations.query(null, "UserRole", new LinkEqual("projects", _this)));
    Sequence.fromIterable(userRoles).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(it, "projects", _this);
        if (Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(it, "projects")).isEmpty()) {
          DirectedAssociationSemantics.setToOne(it, "role", null);
          EntityOperations.remove(it);
        }
      }
    });
    securityLog.info("project " + (String) PrimitiveAssociationSemantics.get(_this, "name", String.class, getNullName()) + " deleted");
    super.destructor(_this);
  }

  /**
   * The parent's result is discarded. Old values are used, so a project renamed in the current
   * transaction still shows its previous name, for example "Alpha (ALP)".
   */
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);

    return (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "name", String.class, getNullName()) + " (" + (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) entity, "shortName", String.class, null) + ")";
  }

  /**
   * Trims surrounding whitespace from both names before every flush; a null name stays null.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    PrimitiveAssociationSemantics.set(entity, "name", trim_60mee4_a2a1a5((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, getNullName())), String.class);
    PrimitiveAssociationSemantics.set(entity, "shortName", trim_60mee4_a2a2a5((String) PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null)), String.class);
  }

  /**
   * currentIssueNumber and getNextIssueNumber read the same "nextNumberGenerator" sequence in the
   * current session, and setNextIssueNumber writes it.
   */
  public long currentIssueNumber(Entity entity) {
    return PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
  }

  public void setNextIssueNumber(long nextIssueNumber, Entity entity) {
    PrimitiveAssociationSemantics.setSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator", nextIssueNumber);
  }

  public long getNextIssueNumber(Entity entity) {
    return PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
  }

  /**
   * The project passed in is ignored: this is a global lookup of the first User whose login
   * matches.
   */
  public Entity getUser(String login, Entity _this) {
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", login)));
  }

  public boolean isArchived(Entity entity) {
    return ((Boolean) PrimitiveAssociationSemantics.get(entity, "archived", Boolean.class, null));
  }

  /**
   * An unsaved project is always accessible. READ needs either basic or full project read
   * permission, and SHARE is always refused. Any other operation is mapped to a permission through
   * the "permissionAux" bean, and it is refused when no mapping exists.
   */
  public boolean isAccessible(final Operation op, Entity forUser, final Entity _this) {
    if (EntityOperations.isNew(_this)) {
      return true;
    }

    boolean result;
    if (op == Operation.READ) {
      result = ((jetbrains.youtrack.core.security.Security) ServiceLocator.getBean("security")).hasPermission(forUser, jetbrains.youtrack.core.security.Permission.READ_PROJECT_BASIC, _this) || ((jetbrains.youtrack.core.security.Security) ServiceLocator.getBean("security")).hasPermission(forUser, jetbrains.youtrack.core.security.Permission.READ_PROJECT, _this);


    } else
    if (op == Operation.SHARE) {
      result = false;
    } else {
      jetbrains.youtrack.core.security.Permission permission = ((PermissionAux) ServiceLocator.getBean("permissionAux")).findPermission("Project", op);
      if (permission != null) {
        result = ((jetbrains.youtrack.core.security.Security) ServiceLocator.getBean("security")).hasPermission(forUser, permission, _this);

      } else {
        result = false;
      }
    }
    return result;
  }

  /**
   * The project key is its short name.
   */
  public String getKey(Entity forThis) {
    return (String) PrimitiveAssociationSemantics.get(forThis, "shortName", String.class, null);
  }

  public static Entity constructor(String name, String shortName) {
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, shortName, __ENTITY_TYPE__);
  }

  /**
   * A null key returns null without calling the resolver; otherwise the short-name resolver bean
   * finds the project.
   */
  public static Entity findProject(String key) {
    if (key == null) {
      return null;
    }
    return ((ProjectShortNameResolver) ServiceLocator.getBean("projectShortNameResolver")).resolveByShortName(key);
  }

  /**
   * Returns the first project whose name is exactly equal; no trimming or case folding is done
   * here.
   */
  public static Entity findByName(String name) {
    if (name == null) {
      return null;
    }
    return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("name", name)));
  }

  /**
   * A null key or an unknown project returns null. A project that exists but that the user cannot
   * read at the basic level raises a SecurityException whose localized message is built from the
   * key.
   */
  @Nullable
  public static Entity findReadableProject(@Nullable String key, @NotNull Entity forUser) {
    if (key == null) {
      return null;
    }
    final Entity project = findProject(key);
    if (EntityOperations.equals(project, null)) {
      return null;
    }
    if (!((jetbrains.youtrack.core.security.Security) ServiceLocator.getBean("security")).hasPermission(forUser, jetbrains.youtrack.core.security.Permission.READ_PROJECT_BASIC, project)) {
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Project.Project_with_key_{0}_is_not_found", key));
    }
    return project;
  }


  /**
   * Null-safe trim used by the flush trigger for the name, returning null for null input; the next
   * helper does the same for the short name.
   */
  public static String trim_60mee4_a2a1a5(final String _this) {
    return _this == null ? null : _this.trim();
  }

  public static String trim_60mee4_a2a2a5(final String _this) {
    return _this == null ? null : _this.trim();
  }


}
