/*
 * Persistent-class implementation for issue link types, which carry a name, an inward name, an
 * outward name and a directed flag. New link types start directed. Before each flush the three
 * names are trimmed and then validated. Both direction names are required and must not contain the
 * restricted character. When the type is directed, the two names must differ. Finally they must
 * not collide with the names of other link types. A failing rule aborts the flush with a localized
 * constraint exception.
 */
package jetbrains.youtrack.core.issue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkTypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueLinkType";
  /**
   * Neither direction name may contain this character; contains rejects it at any position.
   */
  public static final String RESTRICTED_CHARS = ":";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String _entityType_) {
    Entity result = super._constructor(_entityType_);
    // Every new link type starts directed, so creating an undirected type needs the flag reset
    // after construction.
    PrimitiveAssociationSemantics.set(result, "directed", true, Boolean.class);
    return result;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity thiz) {
    super.executeBeforeFlushTrigger(thiz);
    // Trimming runs before any check, so the checks below and the stored values all see the
    // trimmed text; a null name stays null.
    PrimitiveAssociationSemantics.set(thiz, "name", trim_67srg6_a2a1a2(PrimitiveAssociationSemantics.get(thiz, "name", String.class, null)), String.class);
    PrimitiveAssociationSemantics.set(thiz, "inwardName", trim_67srg6_a2a2a2(PrimitiveAssociationSemantics.get(thiz, "inwardName", String.class, null)), String.class);
    PrimitiveAssociationSemantics.set(thiz, "outwardName", trim_67srg6_a2a3a2(PrimitiveAssociationSemantics.get(thiz, "outwardName", String.class, null)), String.class);
    // Both names must be non-null after trimming, otherwise the else branch throws the
    // both-required error; a whitespace-only name trims to an empty string and still passes this
    // test.
    if (PrimitiveAssociationSemantics.get(thiz, "inwardName", String.class, null) != null && PrimitiveAssociationSemantics.get(thiz, "outwardName", String.class, null) != null) {
      // Directed types need distinct directions, compared ignoring case: inward 'Blocks' with
      // outward 'blocks' is rejected, while an undirected type may use one name for both.
      if ((boolean) PrimitiveAssociationSemantics.get(thiz, "directed", Boolean.class, null) && (PrimitiveAssociationSemantics.get(thiz, "inwardName", String.class, null)).equalsIgnoreCase(PrimitiveAssociationSemantics.get(thiz, "outwardName", String.class, null))) {
        // A removed entity gets the exception without the entity attached; otherwise the entity is
        // passed along with the message, and the same pattern repeats for every rule below.
        throw EntityOperations.isRemoved(thiz) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.inward_and_outward_names_should_be_different_for_directed_links", new Object[]{}))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.inward_and_outward_names_should_be_different_for_directed_links", new Object[]{}), (TransientEntity) thiz))
        ;
      }
      if ((PrimitiveAssociationSemantics.get(thiz, "inwardName", String.class, null)).contains(RESTRICTED_CHARS)) {
        throw EntityOperations.isRemoved(thiz) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Inward_name_should_not_contain_symbol", new Object[]{}))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Inward_name_should_not_contain_symbol", new Object[]{}), (TransientEntity) thiz))
        ;
      }
      if ((PrimitiveAssociationSemantics.get(thiz, "outwardName", String.class, null)).contains(RESTRICTED_CHARS)) {
        throw EntityOperations.isRemoved(thiz) ?
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_name_should_not_contain_symbol", new Object[]{}))) :
          new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_name_should_not_contain_symbol", new Object[]{}), (TransientEntity) thiz))
        ;
      }
      // Cross-type uniqueness is checked last, only after all per-entity rules have passed.
      checkInwardAndOutwardNamesAreUnique(thiz);
    } else {
      throw EntityOperations.isRemoved(thiz) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_and_inward_names_are_both_required", new Object[]{}))) :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_and_inward_names_are_both_required", new Object[]{}), (TransientEntity) thiz))
      ;
    }
  }

  /**
   * Compares against every other link type, ignoring case: this type's outward name must not equal
   * another type's inward or outward name, and, for directed types, its inward name must not equal
   * another type's outward or inward name. This entity is excluded so saving it again does not
   * clash with itself.
   */
  private void checkInwardAndOutwardNamesAreUnique(final Entity thiz) {
    // Every link type except this one; each of the checks below walks this sequence again from the
    // start.
    final Iterable<Entity> otherLinkTypes = Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkType")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity l) {
        return !(EntityOperations.equals(l, thiz));
      }
    });
    // Outward clash: if another type has inward 'is blocked by' and this type's outward is 'Is
    // Blocked By', both lowercase to the same text and the outward-unique error is thrown.
    if (Sequence.fromIterable(otherLinkTypes).select(new ISelector<Entity, String>() {
      public String select(Entity t) {
        return (PrimitiveAssociationSemantics.get(t, "inwardName", String.class, null)).toLowerCase();
      }
    }).distinct().contains((PrimitiveAssociationSemantics.get(thiz, "outwardName", String.class, null)).toLowerCase()) || Sequence.fromIterable(otherLinkTypes).select(new ISelector<Entity, String>() {
      public String select(Entity t) {
        return (PrimitiveAssociationSemantics.get(t, "outwardName", String.class, null)).toLowerCase();
      }
    }).distinct().contains((PrimitiveAssociationSemantics.get(thiz, "outwardName", String.class, null)).toLowerCase())) {
      throw EntityOperations.isRemoved(thiz) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_name_should_be_unique", new Object[]{}))) :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Outward_name_should_be_unique", new Object[]{}), (TransientEntity) thiz))
      ;
    }
    // The inward name is compared against other types' outward and inward names only for directed
    // types; an undirected type skips this check.
    if ((boolean) PrimitiveAssociationSemantics.get(thiz, "directed", Boolean.class, null) && (Sequence.fromIterable(otherLinkTypes).select(new ISelector<Entity, String>() {
      public String select(Entity t) {
        return (PrimitiveAssociationSemantics.get(t, "outwardName", String.class, null)).toLowerCase();
      }
    }).distinct().contains((PrimitiveAssociationSemantics.get(thiz, "inwardName", String.class, null)).toLowerCase()) || Sequence.fromIterable(otherLinkTypes).select(new ISelector<Entity, String>() {
      public String select(Entity t) {
        return (PrimitiveAssociationSemantics.get(t, "inwardName", String.class, null)).toLowerCase();
      }
    }).distinct().contains((PrimitiveAssociationSemantics.get(thiz, "inwardName", String.class, null)).toLowerCase()))) {
      throw EntityOperations.isRemoved(thiz) ?
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Inward_name_should_be_unique", new Object[]{}))) :
        new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Inward_name_should_be_unique", new Object[]{}), (TransientEntity) thiz))
      ;
    }
  }

  public static Entity constructor() {
    return ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns the first link type whose name property equals the argument; stored names are trimmed
   * at flush, so callers should pass a trimmed name.
   */
  public static Entity getLinkType(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkType", new PropertyEqual("name", name)));
  }

  /**
   * Null-tolerant trim applied to name; the next two helpers do the same for inward and outward
   * names.
   */
  public static String trim_67srg6_a2a1a2(String raw) {
    return (raw == null ? null : raw.trim());
  }

  public static String trim_67srg6_a2a2a2(String raw) {
    return (raw == null ? null : raw.trim());
  }

  public static String trim_67srg6_a2a3a2(String raw) {
    return (raw == null ? null : raw.trim());
  }

}
