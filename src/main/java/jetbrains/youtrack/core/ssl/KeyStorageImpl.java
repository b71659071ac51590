/*
 * Imports private and secret keys from an uploaded key store into a storage entity's persisted key
 * store, creating one storage entry per imported key. The stream overload first detects the format
 * by trying each supported type in turn, rewinding the stream between attempts, then hands the
 * parsed store to the KeyStore overload. That overload loads the destination store from the entity
 * and copies each key under its entry's keystore alias, re-protected with the default password. It
 * links new entries to the storage and writes the store back only when at least one key was
 * copied.
 */
package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyStorageImpl extends StorageImpl {
  private static String __ENTITY_TYPE__ = "KeyStorage";
  /**
   * Formats tried by guessTypeAndLoad, in this order; the first one that parses wins.
   */
  private static final List<String> STORE_TYPES = ListSequence.fromListAndArray(new ArrayList<String>(), "JKS", "PKCS12");
  protected static Log log = LogFactory.getLog(KeyStorageImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor("Key Storage", _entityType_);
  }

  /**
   * When entry is null, every key entry in src gets a fresh storage entry; when entry is given,
   * src must hold exactly one key entry, stored under that entry's alias. Certificate-only entries
   * are skipped, and the result is the set of entries that received a key.
   */
  public Set<Entity> importKeyStore(KeyStore src, String password, final Entity entry, Entity entity) {
    try {
      if (log.isInfoEnabled()) {
        log.info("Starting to import key store of type " + src.getType());
      }
      KeyStore dest = ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
      Enumeration<String> aliases = src.aliases();
      // An empty source returns an empty set without touching the destination store or reporting
      // an error.
      if (!aliases.hasMoreElements()) {
        if (log.isInfoEnabled()) {
          log.info("Attempted to import empty key store");
        }
        return SetSequence.fromSet(new HashSet<Entity>());
      }
      Set<Entity> imported = SetSequence.fromSet(new HashSet<Entity>());
      while (aliases.hasMoreElements()) {
        String loadedAlias = aliases.nextElement();
        if (src.isKeyEntry(loadedAlias)) {
          // A new entry's keystore alias is the loaded alias plus a time suffix, so the alias
          // logged below usually differs from the loaded one.
          Entity newEntry = EntityOperations.equals(entry, null) ? StorageEntryImpl.constructor(loadedAlias) : entry;
          String alias = PrimitiveAssociationSemantics.<String>get(newEntry, "keystoreAlias", String.class, null);
          // The key is read with the import password and rewritten under the default password,
          // because loadStore always opens the persisted store with that password.
          dest.setEntry(alias, src.getEntry(loadedAlias, new KeyStore.PasswordProtection(password.toCharArray())), new KeyStore.PasswordProtection(StorageImpl.DEFAULT_PASSWORD_CHARS));
          if (log.isInfoEnabled()) {
            log.info("'" + loadedAlias + "' key imported successfully" + ((notEqual(alias, loadedAlias) ? " under alias " + alias : "")));
          }
          // With a supplied entry, a second key in src raises an error; reportException throws,
          // and the catch below reports it again as a failed import, so nothing is persisted.
          if (EntityOperations.equals(entry, null)) {
            AggregationAssociationSemantics.createOneToMany(entity, "entries", "storage", newEntry);
          } else if (!(QueryOperations.isEmpty(imported))) {
            // an existing entry can only receive a single key
            StorageImpl.reportException(null, new LocalizationObject("KeyStorage.Source_keystore_contains_more_than_one_entry", new Object[]{}));
          }
          SetSequence.fromSet(imported).addElement(newEntry);
        }
      }
      // Persisting only after the loop means a failure part way through leaves the stored bytes
      // unchanged.
      if (!(QueryOperations.isEmpty(imported))) {
        ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).persistStore(dest, entity);
        if (log.isInfoEnabled()) {
          log.info("Imported " + src.getType() + " key store. Number of imported private/secret keys: " + QueryOperations.getSize(imported));
        }
        return imported;
      } else {
        if (log.isInfoEnabled()) {
          log.info("Imported " + src.getType() + " key store did not contain any private/secret key.");
        }
        // reportException throws a LocalizedLogicException, which the catch below wraps in the
        // failed-import message.
        StorageImpl.reportException(null, new LocalizationObject("KeyStorage.The_key_store_did_not_contain_any_private_key", new Object[]{}));
        return null;
      }
    } catch (Exception e) {
      // Every failure in the block, including errors raised above, ends here and is rethrown by
      // reportException with the source type in the message.
      StorageImpl.reportException(e, new LocalizationObject("KeyStorage.Failed_to_import_key_store_of_type_{0}", new Object[]{src.getType()}));
    }
    return null;
  }

  public Set<Entity> importKeyStore(InputStream content, String password, Entity entry, Entity entity) {
    // A second format can only be tried if content supports mark and reset.
    KeyStore src = ((KeyStorageImpl) DnqUtils.getPersistentClassInstance(entity, "KeyStorage")).guessTypeAndLoad(content, password, entity);
    return ((KeyStorageImpl) DnqUtils.getPersistentClassInstance(entity, "KeyStorage")).importKeyStore(src, password, entry, entity);
  }

  public String entryDisplayName(Entity entity) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("KeyStorage.Key", new Object[]{});
  }

  private KeyStore guessTypeAndLoad(InputStream importStoreStream, String password, Entity entity) {
    // mark the stream so it can be rewound before trying the next store type
    importStoreStream.mark(10 * 1024 * 1024);

    // Each failed attempt is logged and the stream is rewound to the mark; if reset fails, the
    // next type reads from wherever the failed attempt stopped.
    for (String type : ListSequence.fromList(STORE_TYPES)) {
      try {
        return StorageImpl.loadFromStream(importStoreStream, type, password);
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("Falied to import key store of type " + type, e);
        }
        try {
          importStoreStream.reset();
        } catch (IOException ioe) {
          if (log.isErrorEnabled()) {
            log.error("Fail", ioe);
          }
        }
      }
    }
    // Reached only when no type in STORE_TYPES parsed the stream.
    throw new LocalizedLogicException(new LocalizationObject("KeyStorage.Failed_to_import_key_store_unknown_type_or_other_error_See_log_files_for_more_details", new Object[]{}));
  }

  public static Entity constructor() {
    return ((KeyStorageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Null-safe inequality: notEqual(null, null) is false, notEqual("a", null) is true,
   * notEqual("a", "a") is false.
   */
  private static boolean notEqual(Object first, Object second) {
    return (first != null ? !(first.equals(second)) : first != second);
  }
}
