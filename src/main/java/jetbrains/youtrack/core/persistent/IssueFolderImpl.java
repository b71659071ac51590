/*
 * Persistent-class implementation for issue folders, with no fields or checks of its own. run
 * registers the instance, and the static constructor later looks it up.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueFolderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueFolder";
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String _entityType_) {
    return super._constructor(_entityType_);
  }

  public static Entity constructor() {
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static String getNullName() {
    // Wraps the localized no-name text in angle brackets, so a message 'no name' becomes '<no
    // name>'; the message is looked up again on every call.
    return "<" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueFolder.noname", new Object[]{}) + ">";
  }

}
