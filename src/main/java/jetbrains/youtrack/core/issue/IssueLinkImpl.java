/*
 * Creates and detaches persistent links between a source and a target issue under a required link
 * type. The constructor stores the three references and then adds the link to each end's
 * issueLinks2 list, depending on the draft owners. detach reverses both list entries and marks the
 * link historical.
 */
package jetbrains.youtrack.core.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "IssueLink";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity linkType, Entity source, Entity target, String _entityType_) {

    Entity _this_ = super._constructor(_entityType_);
    //Check required link 'linkType' for non-null value
    if (EntityOperations.equals((linkType), (null))) {
      // Fails before any association is set. Only linkType is checked here; source and target are
      // used without a check.
      throw new NullPointerException();
    }
    {
      // linkType can't be null here

      Entity value = (linkType);
      DirectedAssociationSemantics.setToOne(_this_, "linkType", value);

    }
    {
      Entity value = (source);
      DirectedAssociationSemantics.setToOne(_this_, "source", value);

    }
    {
      Entity value = (target);
      DirectedAssociationSemantics.setToOne(_this_, "target", value);

    }
    // Listing is crossed over. The link goes into the source's issueLinks2 only when the target
    // has no draftOwner, and into the target's list only when the source has none. A link pointing
    // at a draft target is therefore not listed on the source, and the reverse also holds.
    Entity targetDraftOwner = AssociationSemantics.getToOne(target, "draftOwner");
    if (EntityOperations.equals((targetDraftOwner), (null))) {

      Entity value = _this_;
      DirectedAssociationSemantics.createToMany(source, "issueLinks2", value);

    }
    Entity sourceDraftOwner = AssociationSemantics.getToOne(source, "draftOwner");
    if (EntityOperations.equals((sourceDraftOwner), (null))) {

      Entity value = _this_;
      DirectedAssociationSemantics.createToMany(target, "issueLinks2", value);

    }

    return _this_;

  }

  @Override
  public void destructor(Entity _this_) {
    super.destructor(_this_);
  }

  /**
   * Removes the link from both ends' issueLinks2 lists, even where the constructor never added it,
   * and sets historical to true. The link entity itself is not deleted here.
   */
  public void detach(Entity _this_) {
    DirectedAssociationSemantics.removeToMany(AssociationSemantics.getToOne((_this_), "source"), "issueLinks2", (_this_));
    DirectedAssociationSemantics.removeToMany(AssociationSemantics.getToOne((_this_), "target"), "issueLinks2", (_this_));
    PrimitiveAssociationSemantics.set(_this_, "historical", true, Boolean.class);
  }

  /**
   * Looks up the instance that run() registered under this type name, then builds the link through
   * it.
   */
  public static Entity constructor(Entity linkType, Entity source, Entity target) throws NullPointerException {
    return ((IssueLinkImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)).
      _constructor(linkType, source, target, __ENTITY_TYPE__);
  }


}
