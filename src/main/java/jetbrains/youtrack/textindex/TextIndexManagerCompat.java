/*
 * Declares a contract for a text index over entity-store entities: pausing and resuming indexing,
 * counting or waiting on pending documents, testing or searching entities against a query string,
 * finding similar entities, and reporting store size.
 */
package jetbrains.youtrack.textindex;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntity;

@Deprecated
public interface TextIndexManagerCompat {

    boolean isSuspended();

    void suspendIndexing();

    void resumeIndexing();

    void waitForPendingDocs();

    int pendingDocs();

    boolean matchesQuery(Entity issue, String query);

    /**
     * Gives a list of int arrays for the query's positions within the given text.
     */
    List<int[]> getOffsets(String query, String text);

    long getStoreSize();

    void executeSearchAction(Runnable runnable);

    Iterable<Entity> findIssues(Iterable<Entity> issues, String query);

    EntityIterable findSimilarIssues(PersistentEntity persistentEntity);

    Iterable<Entity> findIssuesForCommandSuggest(Iterable<Entity> issues, String query);
}
