/*
 * Persistent behaviour for WatchRule entities, which tie an owner to a watch folder and keep the
 * chosen RuleType bits in the integer property "mask". The instance methods read that mask, change
 * it with the matching RuleType operation and write it back. The static constructor and
 * findOrCreate methods fetch the instance that run() registered under the entity type name, and
 * build each new rule with its owner link, folder link and starting mask. The getOrCreate variants
 * look for an existing rule with the same owner and folder before creating one, using a query
 * built by getEntityCreator.
 */
package jetbrains.youtrack.core.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class WatchRuleImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "WatchRule";

  public void run() {
    // Registers this object as the handler for the "WatchRule" entity type, and the static
    // constructor methods fetch it from there; without this call they have nothing to fetch.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the new rule to its owner through the undirected "watchRules"/"owner" association and to
   * its folder through an aggregation, then starts it with an empty mask.
   */
  protected Entity _constructor(final Entity owner, Entity watchFolder, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    UndirectedAssociationSemantics.setManyToOne(owner, "watchRules", "owner", entity);
    AggregationAssociationSemantics.setManyToOne(watchFolder, "watchRules", "watchFolder", entity);
    PrimitiveAssociationSemantics.set(entity, "mask", (Integer) (0), Integer.class);
    return entity;
  }

  /**
   * Same as the constructor above, but stores the given mask instead of 0.
   */
  protected Entity _constructor(final Entity owner, Entity watchFolder, int mask, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    UndirectedAssociationSemantics.setManyToOne(owner, "watchRules", "owner", entity);
    AggregationAssociationSemantics.setManyToOne(watchFolder, "watchRules", "watchFolder", entity);
    PrimitiveAssociationSemantics.set(entity, "mask", (Integer) (mask), Integer.class);
    return entity;
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  public void set(RuleType ruleType, boolean value, Entity entity) {
    // Reads the stored mask, sets or clears the bit for ruleType and stores the result, so the
    // other rule bits are kept.
    PrimitiveAssociationSemantics.set(entity, "mask", (Integer) (ruleType.set(((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null)), value)), Integer.class);
  }

  public void toggle(RuleType ruleType, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "mask", (Integer) (ruleType.toggle(((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null)))), Integer.class);
  }

  public void merge(Entity wr, Entity entity) {
    // ORs the mask of wr into this entity's mask: 6 merged with 9 gives 15, and wr itself is not
    // changed.
    PrimitiveAssociationSemantics.set(entity, "mask", (Integer) (((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null)) | ((Integer) PrimitiveAssociationSemantics.get(wr, "mask", Integer.class, null))), Integer.class);
  }

  public boolean is(RuleType ruleType, Entity entity) {
    return ruleType.is(((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null)));
  }

  public boolean isEmpty(Entity entity) {
    // True when no rule bit is set at all.
    return ((Integer) PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, null)) == 0;
  }

  private static Entity constructor(final Entity owner, Entity watchFolder) {
    // Goes through the instance registered by run() so that the entity is built by the registered
    // persistent class.
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, watchFolder, __ENTITY_TYPE__);
  }

  public static Entity constructor(final Entity owner, Entity watchFolder, int mask) {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, watchFolder, mask, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity getOrCreate(final Entity owner, @NotNull Entity watchFolder) {
    // Only owner and folder are matched, so an existing rule for that pair is returned whatever
    // bits it holds.
    return WatchRuleImpl.findOrCreate(owner, watchFolder, new String[]{"owner", "watchFolder"});
  }

  public static Entity getOrCreate(final Entity owner, @NotNull Entity watchFolder, int mask) {
    // The mask is not among the matched parameters, so it is applied only when a new rule is
    // created and an existing rule's mask stays as it is.
    return WatchRuleImpl.findOrCreate(owner, watchFolder, mask, new String[]{"owner", "watchFolder"});
  }

  protected static DnqUtils.QueryingEntityCreator getEntityCreator(final String entityType, final Entity owner, final Entity watchFolder, final Set<String> queriedParams) {
    // The parent creator comes from DnqUtils for the same parameter set, and the filters below
    // narrow its query() result.
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final Entity ownerCopy = owner;
    final Entity watchFolderCopy = watchFolder;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("owner")) {
          result = QueryOperations.query(result, "WatchRule", new LinkEqual("owner", ownerCopy));
        }
        if (queriedParams.contains("watchFolder")) {
          result = QueryOperations.query(result, "WatchRule", new LinkEqual("watchFolder", watchFolderCopy));
        }
        if (queriedParams.contains("mask")) {
          // This overload has no mask argument, so a query on "mask" only matches rules whose mask
          // is 0, which is also the value created() stores.
          result = QueryOperations.query(result, "WatchRule", new PropertyEqual("mask", 0));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        // The parent's setup runs first, then the new rule gets the same owner link, folder link
        // and zero mask as the plain constructor.
        parent.created(entity);

        UndirectedAssociationSemantics.setManyToOne(ownerCopy, "watchRules", "owner", entity);
        AggregationAssociationSemantics.setManyToOne(watchFolderCopy, "watchRules", "watchFolder", entity);
        PrimitiveAssociationSemantics.set(entity, "mask", (Integer) (0), Integer.class);
      }
    };
  }


  public static Entity findOrCreate(final Entity owner, Entity watchFolder, String[] queriedParams) {
    // Builds the creator from the given parameter names and hands it to the transient entity
    // store, so the lookup and any creation happen through that store.
    return WatchRuleImpl.getEntityCreator(__ENTITY_TYPE__, owner, watchFolder, BasePersistentClassImpl.buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

  protected static DnqUtils.QueryingEntityCreator getEntityCreator(final String entityType, final Entity owner, final Entity watchFolder, final int mask, final Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final Entity ownerCopy = owner;
    final Entity watchFolderCopy = watchFolder;
    final int maskCopy = mask;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("owner")) {
          result = QueryOperations.query(result, "WatchRule", new LinkEqual("owner", ownerCopy));
        }
        if (queriedParams.contains("watchFolder")) {
          result = QueryOperations.query(result, "WatchRule", new LinkEqual("watchFolder", watchFolderCopy));
        }
        if (queriedParams.contains("mask")) {
          // Unlike the overload above, this compares the stored mask with the value passed in.
          result = QueryOperations.query(result, "WatchRule", new PropertyEqual("mask", maskCopy));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);

        UndirectedAssociationSemantics.setManyToOne(ownerCopy, "watchRules", "owner", entity);
        AggregationAssociationSemantics.setManyToOne(watchFolderCopy, "watchRules", "watchFolder", entity);
        // The new rule receives the requested mask, which need not be one that query() would match
        // if "mask" was not among the queried parameters.
        PrimitiveAssociationSemantics.set(entity, "mask", (Integer) (maskCopy), Integer.class);
      }
    };
  }


  public static Entity findOrCreate(final Entity owner, Entity watchFolder, int mask, String[] queriedParams) {
    // Like the overload without a mask, but a newly created rule starts with the given mask
    // instead of 0.
    return WatchRuleImpl.getEntityCreator(__ENTITY_TYPE__, owner, watchFolder, mask, BasePersistentClassImpl.buildSet(queriedParams)).create((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
  }

}
