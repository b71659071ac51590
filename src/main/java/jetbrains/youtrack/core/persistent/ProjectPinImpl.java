/*
 * Records whether a given user has pinned a given project, keeping one ProjectPin entity per user
 * and project pair. setPinned goes through findOrCreate, whose creator first queries for a pin
 * matching the listed links and only creates one when none exists. isPinned only reads, so a pair
 * with no pin entity counts as unpinned.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class ProjectPinImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ProjectPin";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the pin to the user and project and sets the flag. The overload below sets only the two
   * links and leaves "pinned" unset.
   */
  protected Entity _constructor(final Entity user, final Entity project, final boolean isPinned, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);DirectedAssociationSemantics.setToOne(entity, "user", user);DirectedAssociationSemantics.setToOne(entity, "project", project);PrimitiveAssociationSemantics.set(entity, "pinned", isPinned, Boolean.class);
    return entity;
  }

  protected Entity _constructor(final Entity user, final Entity project, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);DirectedAssociationSemantics.setToOne(entity, "user", user);DirectedAssociationSemantics.setToOne(entity, "project", project);
    return entity;
  }

  public static Entity constructor(Entity user, Entity project, boolean isPinned) {
    return ((ProjectPinImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, project, isPinned, __ENTITY_TYPE__);
  }

  private static Entity constructor(Entity user, Entity project) {
    return ((ProjectPinImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, project, __ENTITY_TYPE__);
  }

  /**
   * Returns false when no pin exists for the pair or when the existing pin's flag is false.
   */
  public static boolean isPinned(final Entity user, final Entity project) {
    final Entity existingPin = QueryOperations.getFirst(QueryOperations.query(null, "ProjectPin", new And(new LinkEqual("user", user), new LinkEqual("project", project))));
    return !EntityOperations.equals(existingPin, null) && ((Boolean) PrimitiveAssociationSemantics.get(existingPin, "pinned", Boolean.class, null));
  }

  /**
   * Matches on both the user and the project, so repeated calls update the same pin instead of
   * adding new ones.
   */
  public static void setPinned(final Entity user, final Entity project, final boolean isPinned) {
    PrimitiveAssociationSemantics.set(findOrCreate(user, project, new String[]{"user", "project"}), "pinned", isPinned, Boolean.class);
  }

  /**
   * Wraps the parent creator: query() narrows the parent's result by each link named in
   * queriedParams, and created() sets both links on a new entity whatever was queried. With
   * {"user","project"}, only pins with both links matching are found.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, final Entity user, final Entity project, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("user")) {
          result = QueryOperations.query(result, "ProjectPin", new LinkEqual("user", user));
        }
        if (queriedParams.contains("project")) {
          result = QueryOperations.query(result, "ProjectPin", new LinkEqual("project", project));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity e) {
        parent.created(e);
        DirectedAssociationSemantics.setToOne(e, "user", user);DirectedAssociationSemantics.setToOne(e, "project", project);
      }
    };
  }

  /**
   * Turns the parameter names into a set and runs find-or-create against the transient entity
   * store bean.
   */
  public static Entity findOrCreate(Entity user, Entity project, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, user, project, BasePersistentClassImpl.buildSet(queriedParams)).create(((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")));
  }

}
