/*
 * Declares what a query engine must provide: whole-store iterables for issues and for users in
 * user bundles, registration of sticky objects inside a store transaction, and int identifiers for
 * several entity types and links. Nested getter interfaces map a parent entity id to one or many
 * related ids.
 */
package jetbrains.youtrack.core.persistent;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import org.jetbrains.annotations.Nullable;

public interface YouTrackQueryEngine {

  public EntityIterableBase getAllUsersInUserBundles();

  public EntityIterableBase getAllIssues();

  public void registerStickyObjects(final PersistentStoreTransaction txn);

  /**
   * Each of these returns an int identifier for the entity type or link its name refers to.
   */
  int _issueType();

  int _groupType();

  int _issueCommentType();

  int _baseCommentType();

  int _issueAttachmentType();

  int _permittedGroupLinkId();

  int _attachmentsLinkId();
  
  /**
   * Either getter may return null for a parent, so callers must handle an absent value.
   */
  interface MultiValueGetter {
    @Nullable
    Iterable<EntityId> getValue(EntityId parent);
  }

  interface SingleValueGetter {
    @Nullable
    EntityId getValue(EntityId parent);
  }
}
