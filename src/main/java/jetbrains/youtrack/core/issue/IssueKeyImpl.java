/*
 * Persistent-class implementation for issue keys. Each key entity pairs a project with a number
 * inside that project, and renders as the project's short name, a hyphen and the number. run
 * registers this instance under the entity type. The static constructor looks that instance up, so
 * run must happen before constructor is called.
 */
package jetbrains.youtrack.core.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueKeyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueKey";
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, long numberInProject, final String _entityType_) {
    Entity result = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(result, "project", project);
    PrimitiveAssociationSemantics.set(result, "numberInProject", numberInProject, Long.class);
    return result;
  }

  public void appendId(StringBuilder accu, Entity thiz) {
    // For a project with short name ABC and a numberInProject of 12, this appends ABC, then '-',
    // then 12, giving ABC-12.
    accu.append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(thiz, "project"), "shortName", String.class, null)));
    accu.append('-');
    accu.append(PrimitiveAssociationSemantics.get(thiz, "numberInProject", Long.class, null));
  }

  public String getId(Entity thiz) {
    // Produces the same text as appendId, but builds a new string instead of writing into a
    // caller's buffer.
    return ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(thiz, "project"), "shortName", String.class, null)) + '-' + PrimitiveAssociationSemantics.get(thiz, "numberInProject", Long.class, null);
  }

  public static Entity constructor(Entity project, long numberInProject) {
    return ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, numberInProject, __ENTITY_TYPE__);
  }

}
