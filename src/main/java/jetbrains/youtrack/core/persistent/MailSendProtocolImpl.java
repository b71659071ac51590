/*
 * Persistent enum of mail sending protocols with three constants: SMTP, SMTPS and SMTP_TLS. Each
 * constant's update fills value and id only on a newly created entity, so rows that already exist
 * keep what is stored. SMTP_TLS shares the value smtp with SMTP and differs only in its id. run
 * registers both the class instance and the enum container under the entity type.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailSendProtocolImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailSendProtocol";
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{SMTP, SMTPS, SMTP_TLS};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {

    }
  };
  public static final EnumConst SMTP = new EnumConst("SMTP", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity thiz) {
      MailSendProtocolImpl.updateConstructor("smtp", "smtp", thiz);
    }
  };
  public static final EnumConst SMTPS = new EnumConst("SMTPS", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity thiz) {
      MailSendProtocolImpl.updateConstructor("smtps", "smtps", thiz);
    }
  };
  public static final EnumConst SMTP_TLS = new EnumConst("SMTP_TLS", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity thiz) {
      MailSendProtocolImpl.updateConstructor("smtp", "smtp_tls", thiz);
    }
  };
  public static final String SMTP_PROTOCOL = "smtp";
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public String getDisplayName(Entity thiz) {
    super.getDisplayName(thiz);
    // Returns the __ENUM_CONST_NAME__ property; the result of the base call is discarded.
    return (String) PrimitiveAssociationSemantics.get(thiz, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Writes only when the entity is new; for SMTP_TLS this stores value smtp and id smtp_tls.
   */
  private static void updateConstructor(final String value, final String id, Entity thiz) {
    if (EntityOperations.isNew(thiz)) {
      PrimitiveAssociationSemantics.set(thiz, "value", value, String.class);
      PrimitiveAssociationSemantics.set(thiz, "id", id, String.class);
    }
  }

  /**
   * Matches on id ignoring case, so SMTP_TLS finds the smtp_tls row; an entity with no id is
   * compared as smtp through the default argument.
   */
  public static Entity fromString(final String value) {
    return QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("MailSendProtocol")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return (PrimitiveAssociationSemantics.get(it, "id", String.class, SMTP_PROTOCOL)).equalsIgnoreCase(value);
      }
    }));
  }

  private static final String __CLASS_SIMPLE_NAME__2985i3_ = "MailSendProtocol";
}
