/*
 * Declares low-level access to the Xodus entity store. It offers iterables of all issues and of
 * all users in user bundles, and a hook that registers sticky objects within a transaction. It
 * also gives the integer ids of several entity types and links.
 */
package jetbrains.youtrack.core.service

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

interface YouTrackQueryEngine {
  fun getAllUsersInUserBundles(): EntityIterableBase
  fun getAllIssues(): EntityIterableBase
  fun registerStickyObjects(txn: PersistentStoreTransaction)
  fun _issueType(): Int
  fun _groupType(): Int
  fun _issueCommentType(): Int
  fun _articleCommentType(): Int
  fun _baseCommentType(): Int
  fun _issueAttachmentType(): Int
  fun _permittedGroupLinkId(): Int
  fun _attachmentsLinkId(): Int

  /**
   * Maps an entity id to at most one related id, or to null.
   */
  interface SingleValueGetter {
    fun getValue(key: EntityId): EntityId?
  }

  /**
   * Maps an entity id to zero or more related ids.
   */
  interface MultiValueGetter {
    fun getValue(key: EntityId): Iterable<EntityId>
  }
}
