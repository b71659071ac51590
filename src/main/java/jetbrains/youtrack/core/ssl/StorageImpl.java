/*
 * Base persistent class for a named storage entity whose whole key store is kept as a blob in its
 * storageBytes property. Every change follows the same round trip: loadStore parses the blob as
 * JKS with the default password, the caller edits the KeyStore in memory, and persistStore
 * serializes it back with that password. Entries are separate entities linked through the entries
 * association and matched to key store contents by their keystore alias. Errors go through
 * reportException, which logs and then throws a localized exception.
 */
package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.CompositeLocalizationObject;
import jetbrains.mps.internationalization.runtime.Localization;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Storage";
  public static final String DEFAULT_PASSWORD = "123456";
  /**
   * Password for both loading and saving the stored blob; imported keys are re-protected with it.
   */
  public static final char[] DEFAULT_PASSWORD_CHARS = DEFAULT_PASSWORD.toCharArray();
  protected static Log log = LogFactory.getLog(StorageImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // A new storage starts from the bundled empty store resource, so loadStore has a blob to parse
    // before anything is added.
    PrimitiveAssociationSemantics.setBlob(entity, "storageBytes", entity.getClass().getClassLoader().getResourceAsStream("jetbrains/youtrack/keystore/empty.store"));
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  public KeyStore getStore(Entity entity) {
    // Public entry point to loadStore, dispatched through the persistent class instance DnqUtils
    // returns for this entity.
    return ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
  }

  protected KeyStore loadStore(Entity entity) {
    try {
      // Parse errors go to reportException, which throws, so a failed load raises an exception
      // rather than returning null.
      return loadFromStream(PrimitiveAssociationSemantics.getBlob(entity, "storageBytes"), "JKS", DEFAULT_PASSWORD);
    } catch (Exception e) {
      reportException(e, new LocalizationObject("Storage.Error_initializing_a_store", new Object[]{}));
    }
    return null;
  }

  public boolean isNameInUse(String name, Entity entity) {
    // True when any entry of this storage already has exactly this name; the comparison is made by
    // the entity query, not against key store aliases.
    return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "entries"), "StorageEntry", new PropertyEqual("name", name))));
  }

  /**
   * Deletes the alias from the loaded store and saves the whole store back; each checked failure
   * becomes a localized error thrown through reportFailedToRemove.
   */
  void removeEntry(String alias, Entity entity) {
    try {
      KeyStore store = ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
      store.deleteEntry(alias);
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).persistStore(store, entity);
    } catch (KeyStoreException e) {
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).reportFailedToRemove(e, alias, entity);
    } catch (NoSuchAlgorithmException e) {
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).reportFailedToRemove(e, alias, entity);
    } catch (CertificateException e) {
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).reportFailedToRemove(e, alias, entity);
    } catch (IOException e) {
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).reportFailedToRemove(e, alias, entity);
    }
  }

  private void reportFailedToRemove(Exception e, String alias, Entity entity) {
    reportException(e, new LocalizationObject("Storage.Failed_to_remove_entry_under_name_{0}", new Object[]{alias}));
  }

  public String entryDisplayName(Entity entity) {
    return "";
  }

  /**
   * Writes the store in its own format with the default password and replaces the blob; loadStore
   * reads the blob back as JKS.
   */
  protected void persistStore(KeyStore store, Entity entity) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, DEFAULT_PASSWORD_CHARS);
    out.close();
    ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
    PrimitiveAssociationSemantics.setBlob(entity, "storageBytes", in);
    in.close();
  }

  /**
   * Returns null when the alias is absent, as KeyStore.getCertificate does, or when the store
   * reports it is not loaded; a failed load throws instead.
   */
  Certificate getCertificate(String alias, Entity entity) {
    KeyStore ks = ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
    try {
      return ks.getCertificate(alias);
    } catch (KeyStoreException e) {
      if (log.isErrorEnabled()) {
        log.error("The keystore has not been loaded", e);
      }
    }
    return null;
  }

  public Iterable<Entity> getEntries(Entity entity) {
    return AssociationSemantics.getToMany(entity, "entries");
  }

  protected static Entity constructor(String name) {
    return ((StorageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Always throws: the message is the given part, then the exception's reason when it has one,
   * then a pointer to the logs, the last two only when e is not null.
   */
  protected static void reportException(final Exception e, Localization messagePart) {
    if (log.isErrorEnabled()) {
      log.error(messagePart.getDefaultMessage(), e);
    }
    CompositeLocalizationObject message = new CompositeLocalizationObject();
    message.append(messagePart);
    if (e != null) {
      if (isNotEmpty(e.getMessage())) {
        message.append(new LocalizationObject("Storage._Reason_{0}", new Object[]{e.getMessage()}));
      }
      message.append(new LocalizationObject("Storage.See_log_files_for_more_details", new Object[]{}));
    }
    throw new LocalizedLogicException(message);
  }

  protected static KeyStore loadFromStream(InputStream stream, String type, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    KeyStore store = KeyStore.getInstance(type);
    // A null password loads the store without an integrity check, as KeyStore.load allows.
    store.load(stream, password != null ? password.toCharArray() : null);
    return store;
  }

  public static boolean isNotEmpty(String value) {
    return (value != null && value.length() > 0);
  }
}
