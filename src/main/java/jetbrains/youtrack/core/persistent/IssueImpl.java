/*
 * Persistent-class implementation for issues. An issue is a draft while it has a draft owner.
 * Drafts do not require the core fields, show a localized draft label instead of a key, and link
 * to the new-issue page. The reported and becomes-* checks compare current values with pending
 * changes in the transient entity, so flush logic can react to state transitions. Two thread-local
 * flags switch off update handling and duplicate processing for the current thread only.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.issue.IssueKeyImpl;

import webr.framework.controller.BaseApplication;

public class IssueImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Issue";
  /**
   * Holds true only while updates are disabled on this thread; an absent value means enabled.
   */
  private static final ThreadLocal<Boolean> DISABLE_UPDATE = new ThreadLocal<Boolean>();

  public static final ThreadLocal<Boolean> DISABLE_DUPLICATES_PROCESSING = new ThreadLocal<Boolean>();

  /**
   * Matches keys such as ABC_1-42: one or more letters, digits or underscores, a hyphen, then
   * digits.
   */
  public static final String ISSUE_ID_REGEX = "[a-zA-Z0-9_]+\\-\\d+";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public IncomingLinkViolation createIncomingLinkViolation(String associationName) {
    return new IncomingLinkViolation(associationName);
  }

  /**
   * created, numberInProject, summary and updated become mandatory once the issue is no longer a
   * draft; every other property is optional here.
   */
  public boolean isPropertyRequired(String propId, Entity thiz) {
    if (propId.equals("created")) {
      return !isDraft(thiz);
    }
    if (propId.equals("numberInProject")) {
      return !isDraft(thiz);
    }
    if (propId.equals("summary")) {
      return !isDraft(thiz);
    }
    if (propId.equals("updated")) {
      return !isDraft(thiz);
    }
    return false;
  }

  public String getDisplayName(Entity thiz) {
    super.getDisplayName(thiz);
    // Uses the project and number as they were before this transaction's changes, so an issue that
    // is being moved still shows its previous key.
    return ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getOldValue((TransientEntity) thiz, "project"), "shortName", String.class, null)) + "-" + PrimitiveAssociationSemantics.getOldValue((TransientEntity) thiz, "numberInProject", Long.class, null);
  }

  public void executeBeforeFlushTrigger(Entity thiz) {
    super.executeBeforeFlushTrigger(thiz);

  }

  public String getId(Entity thiz) {
    StringBuilder sb = new StringBuilder();
    appendId(sb, thiz);
    return sb.toString();
  }

  public long getPersistentLocalId(Entity thiz) {
    return thiz.getId().getLocalId();
  }

  public boolean isDraft(Entity thiz) {
    return !EntityOperations.equals(AssociationSemantics.getToOne(thiz, "draftOwner"), null);
  }

  public boolean isReported(Entity thiz) {
    // Reported means not a draft, already saved, and not flagged deleted; the deleted flag is
    // unboxed to a boolean here.
    return !(((IssueImpl) DnqUtils.getPersistentClassInstance(thiz, "Issue")).isDraft(thiz)) && !(EntityOperations.isNew(thiz)) && !(PrimitiveAssociationSemantics.get(thiz, "deleted", Boolean.class, null));
  }

  public boolean becomesReported(Entity thiz) {
    // True when the issue has no draft owner now and either lost one in this transaction or is
    // new, meaning it enters the reported state at this flush.
    return EntityOperations.equals(AssociationSemantics.getToOne(thiz, "draftOwner"), null) && (!(EntityOperations.equals(QueryOperations.getFirst(AssociationSemantics.getRemovedLinks((TransientEntity) thiz, "draftOwner")), null)) || EntityOperations.isNew(thiz));
  }

  public String getFirstId(Entity thiz) {
    StringBuilder sb = new StringBuilder();
    // When projectTrace holds any key, the id comes from its first key instead of the current
    // project and number.
    Entity firstTraceKey = QueryOperations.getFirst(AssociationSemantics.getToMany(thiz, "projectTrace"));
    if (EntityOperations.equals(firstTraceKey, null)) {
      appendId(sb, thiz);
    } else {
      ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(firstTraceKey, "IssueKey")).appendId(sb, firstTraceKey);
    }
    return sb.toString();
  }

  public boolean isResolved(Entity thiz) {
    return DateTimeOperations.isNotNull((Long) PrimitiveAssociationSemantics.get(thiz, "resolved", null));
  }

  public boolean becomesResolved(Entity thiz) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(thiz, "Issue")).isResolved(thiz) && EntityOperations.hasChanges((TransientEntity) thiz, "resolved");
  }

  public boolean becomesUnresolved(Entity thiz) {
    return !(((IssueImpl) DnqUtils.getPersistentClassInstance(thiz, "Issue")).isResolved(thiz)) && EntityOperations.hasChanges((TransientEntity) thiz, "resolved");
  }

  public Entity getDuplicateRoot(Entity thiz) {
    // duplicateCluster stores the root's local id plus one, so 0 means no cluster, and a stored 8
    // resolves to local id 7 of the same entity type.
    long id = PrimitiveAssociationSemantics.get(thiz, "duplicateCluster", Long.class, null);
    if (id == 0) {
      return null;
    }
    int typeId = thiz.getId().getTypeId();
    try {
      return DnqUtils.getCurrentTransientSession().getEntity(new PersistentEntityId(typeId, id - 1));
    } catch (EntityRemovedInDatabaseException e) {
      return null;
    }
  }

  public boolean isSecured(Entity thiz) {
    // A single permitted group or a single permitted user is enough to make the issue secured.
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(thiz, "permittedGroup"))) || !(QueryOperations.isEmpty(AssociationSemantics.getToMany(thiz, "permittedUser")));
  }

  public String getUrl(Entity thiz) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(thiz, "Issue")).getUrl(false, thiz);
  }

  public String getUrl(boolean local, Entity thiz) {
    String baseUrl;
    // A local URL starts with the request's context path; outside request handling, or when not
    // local, it starts with the configured base URL instead.
    if (local && BaseApplication.isInsideRequestProcessing()) {
      baseUrl = BaseApplication.getRequest().getContextPath();
    } else {
      baseUrl = PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null);
    }
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(thiz, "Issue")).isDraft(thiz)) {
      // Drafts have no key yet, so they are addressed by entity id.
      return baseUrl + "/newIssue?draftId=" + thiz.getId();
    }
    return baseUrl + "/issue/" + ((IssueImpl) DnqUtils.getPersistentClassInstance(thiz, "Issue")).getId(thiz);
  }

  public void appendId(StringBuilder accu, Entity thiz) {
    if (isDraft(thiz)) {
      accu.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue.Draft", new Object[]{}));
    } else {
      accu.append(((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(thiz, "project"), "shortName", String.class, null)));
      accu.append('-');
      long num = PrimitiveAssociationSemantics.get(thiz, "numberInProject", Long.class, null);
      // A number of zero or below renders as ???, giving ABC-??? instead of a key like ABC-0.
      if (num <= 0) {
        accu.append("???");
      } else {
        accu.append(num);
      }
    }
  }

  /**
   * Disabling stores true; enabling removes the entry, so both flags must be reset on the same
   * thread that set them.
   */
  public static void setUpdateEnabled(boolean enable) {
    if (enable) {
      DISABLE_UPDATE.remove();
    } else {
      DISABLE_UPDATE.set(true);
    }
  }

  public static void setDuplicatesProcessingEnabled(boolean duplicatesProcessingEnabled) {
    if (duplicatesProcessingEnabled) {
      DISABLE_DUPLICATES_PROCESSING.remove();
    } else {
      DISABLE_DUPLICATES_PROCESSING.set(true);
    }
  }

  public static boolean isUpdateEnabled() {
    Boolean disabled = DISABLE_UPDATE.get();
    // An unset value or false both mean enabled.
    return disabled == null || !disabled;
  }

  public static boolean isDuplicatesProcessingEnabled() {
    Boolean disabled = DISABLE_DUPLICATES_PROCESSING.get();
    return disabled == null || !disabled;
  }

}
