/*
 * Declares how to obtain the text index settings entity, initialize it, and start the text index
 * manager, with or without reindexing.
 */
package jetbrains.youtrack.textindex;

import jetbrains.exodus.entitystore.Entity;

public interface TextIndexSettingsFactory {
  Entity getOrCreateSettings();

  void initSettings(Entity textIndexSettings);

  void initTextIndexManager(Entity textIndexSettings);

  void initTextIndexManagerAndReindex(Entity textIndexSettings);
}
