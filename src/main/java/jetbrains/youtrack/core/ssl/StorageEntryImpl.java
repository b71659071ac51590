/*
 * Persistent class for one named entry in a key or trust storage, mapping a user-visible name to
 * an alias inside the owning storage's key store. Creation derives that alias from the name.
 * Deletion removes the matching key store entry from the owning storage before the entity itself,
 * and certificate lookup goes through the owning storage by the same alias. A before-flush check
 * rejects blank names.
 */
package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.security.cert.Certificate;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StorageEntryImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "StorageEntry";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String alias, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", alias, String.class);
    // The current time in milliseconds is appended, e.g. "server" at millisecond 42 becomes
    // "server_42", so reusing a name usually yields a distinct key store alias.
    PrimitiveAssociationSemantics.set(entity, "keystoreAlias", alias + "_" + System.currentTimeMillis(), String.class);
    return entity;
  }

  public void destructor(Entity entity) {
    ((StorageImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "storage"), "Storage")).removeEntry(PrimitiveAssociationSemantics.<String>get(entity, "keystoreAlias", String.class, null), AssociationSemantics.getToOne(entity, "storage"));
    super.destructor(entity);
  }

  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    // Decides by the storage link's old value: entries of a key storage get the key label, all
    // others the certificate label; the result of super.getDisplayName is discarded.
    if (DnqUtils._instanceOf(AssociationSemantics.<Entity>getOldValue(((TransientEntity) entity), "storage"), "KeyStorage")) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StorageEntry.key", new Object[]{});
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StorageEntry.certificate", new Object[]{});
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Names that are null, empty or only whitespace fail validation; the entity is attached to the
    // error only when it has not been removed.
    if (isEmpty(trim(PrimitiveAssociationSemantics.get(entity, "name", String.class, null)))) {
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException("Name should be non-empty")) : new ConstraintsValidationException(new UserConstraintValidationException("Name should be non-empty", ((TransientEntity) entity))));
    }
  }

  public Certificate getCertificate(Entity entity) {
    return ((StorageImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "storage"), "Storage")).getCertificate(PrimitiveAssociationSemantics.<String>get(entity, "keystoreAlias", String.class, null), AssociationSemantics.getToOne(entity, "storage"));
  }

  public static Entity constructor(String alias) {
    return ((StorageEntryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(alias, __ENTITY_TYPE__);
  }

  public static boolean isEmpty(String value) {
    return (value == null || value.length() == 0);
  }

  public static String trim(String value) {
    return (value == null ? null : value.trim());
  }
}
