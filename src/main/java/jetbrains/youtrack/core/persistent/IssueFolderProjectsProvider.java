/*
 * Supplies the projects that the query of a given entity covers.
 */
package jetbrains.youtrack.core.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface IssueFolderProjectsProvider {
  Iterable<Entity> getQueryProjects(Entity entity);
}
