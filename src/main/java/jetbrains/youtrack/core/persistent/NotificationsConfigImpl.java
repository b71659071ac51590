/*
 * Holds the settings for mail and Jabber notifications as a persistent entity, and decides which
 * of its fields must be filled in. run registers this instance under the "NotificationsConfig"
 * type key, and the static constructor later fetches that registered instance to create a new
 * entity, so run must come first. isPropertyRequired ties each connection field to its channel's
 * enable and default flags.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationsConfigImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "NotificationsConfig";

  public static final String DEFAULT_FROM_PERSONAL = "Server";
  public static final String DEFAULT_JABBER_SERVER = "talk.google.com";
  public static final int DEFAULT_SMTP_PORT = 25;
  public static final int DEFAULT_JABBER_PORT = 5222;

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String _entityType_) {
    return super._constructor(_entityType_);
  }

  /**
   * A Jabber field (login, password, port, server) is required only when enableJabber is true and
   * defaultJabber is false, and an SMTP field (from, host, port) follows enableSmtp and
   * defaultSmtp the same way. For example, enableSmtp=true and defaultSmtp=false makes smtpHost
   * required, while defaultSmtp=true makes it optional. Because of short-circuiting, the default
   * flag is read only when the channel is enabled.
   */
  public boolean isPropertyRequired(String property, Entity _this) {
    if (property.equals("jabberLogin"))
    {
      return (Boolean) PrimitiveAssociationSemantics.get(_this, "enableJabber", Boolean.class, null) && !(Boolean) PrimitiveAssociationSemantics.get(_this, "defaultJabber", Boolean.class, null);
    }
    else if (property.equals("jabberPassword"))
    {
      return (Boolean) PrimitiveAssociationSemantics.get(_this, "enableJabber", Boolean.class, null) && !(Boolean) PrimitiveAssociationSemantics.get(_this, "defaultJabber", Boolean.class, null);
    }
    else if (property.equals("jabberPort"))
    {
      return (Boolean) PrimitiveAssociationSemantics.get(_this, "enableJabber", Boolean.class, null) && !(Boolean) PrimitiveAssociationSemantics.get(_this, "defaultJabber", Boolean.class, null);
    }
    else if (property.equals("jabberServer"))
    {
      return (Boolean) PrimitiveAssociationSemantics.get(_this, "enableJabber", Boolean.class, null) && !(Boolean) PrimitiveAssociationSemantics.get(_this, "defaultJabber", Boolean.class, null);
    }
    else if (property.equals("smtpFrom"))
    {
      return (Boolean) PrimitiveAssociationSemantics.get(_this, "enableSmtp", Boolean.class, null) && !(Boolean) PrimitiveAssociationSemantics.get(_this, "defaultSmtp", Boolean.class, null);
    }
    else if (property.equals("smtpHost"))
    {
      return (Boolean) PrimitiveAssociationSemantics.get(_this, "enableSmtp", Boolean.class, null) && !(Boolean) PrimitiveAssociationSemantics.get(_this, "defaultSmtp", Boolean.class, null);
    }
    else if (property.equals("smtpPort"))
    {
      return (Boolean) PrimitiveAssociationSemantics.get(_this, "enableSmtp", Boolean.class, null) && !(Boolean) PrimitiveAssociationSemantics.get(_this, "defaultSmtp", Boolean.class, null);
    }
    // Any other property name, including a misspelled one, is never required.
    return false;

  }

  /**
   * Looks up the instance that run registered and calls its _constructor, so the entity type key
   * must match the one used in run.
   */
  public static Entity constructor() {
    return ((NotificationsConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

}
