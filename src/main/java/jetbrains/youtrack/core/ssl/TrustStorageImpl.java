/*
 * Manages a storage entity's trusted certificates: each X.509 certificate is parsed, added to the
 * persisted key store under its entry's keystore alias, and the entry is linked to the storage.
 * Certificates arrive as text, as a stream, or in bulk from a key store file, and each path ends
 * in the stream variant of addTrustedCert. That variant loads and saves the whole store for each
 * certificate. Security and I/O failures while adding become a thrown localized error.
 */
package jetbrains.youtrack.core.ssl;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrustStorageImpl extends StorageImpl {
  private static String __ENTITY_TYPE__ = "TrustStorage";
  protected static Log log = LogFactory.getLog(TrustStorageImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor("Trust Storage", _entityType_);
  }

  public Entity addTrustedCert(String cert, String alias, Entity storageEntry, Entity entity) {
    // Converts the text with the platform default charset and delegates to the stream version.
    return addTrustedCert(new ByteArrayInputStream(cert.getBytes()), alias, storageEntry, entity);
  }

  public String entryDisplayName(Entity entity) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrustStorage.Certificate", new Object[]{});
  }

  public Entity addTrustedCert(InputStream cert, String alias, Entity storageEntry, Entity entity) {
    try {
      KeyStore store = ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).loadStore(entity);
      // The duplicate check runs only when creating a new entry and compares the alias as given
      // with the store's existing aliases; a supplied entry is reused and its certificate entry
      // overwritten.
      if (EntityOperations.equals(storageEntry, null)) {
        if (store.containsAlias(alias)) {
          // This IllegalArgumentException is not caught below, so it reaches the caller unchanged.
          throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TrustStorage.Alias_{0}_is_already_in_use", new Object[]{alias}));
        }
      }
      Entity newEntry = EntityOperations.equals(storageEntry, null) ? StorageEntryImpl.constructor(alias) : storageEntry;
      Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(cert);
      // The store is saved before the entry is linked to the storage, and the link is made for a
      // supplied entry as well as a new one.
      store.setCertificateEntry(PrimitiveAssociationSemantics.<String>get(newEntry, "keystoreAlias", String.class, null), certificate);
      ((StorageImpl) DnqUtils.getPersistentClassInstance(entity, "Storage")).persistStore(store, entity);
      AggregationAssociationSemantics.createOneToMany(entity, "entries", "storage", newEntry);
      return newEntry;
    } catch (GeneralSecurityException e) {
      ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(entity, "TrustStorage")).reportFailedToAdd(e, entity);
    } catch (IOException e) {
      ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(entity, "TrustStorage")).reportFailedToAdd(e, entity);
    }
    return null;
  }

  /**
   * Imports every alias of an existing file as a separate trusted certificate with a new entry,
   * reading the file in the platform's default key store type; a missing file is only logged. The
   * whole stored key store is loaded and saved once per alias.
   */
  public void addTrustedCerts(@NotNull File trustStore, @Nullable String storePassword, Entity entity) throws GeneralSecurityException, IOException {
    if (trustStore.exists()) {
      KeyStore keystore;
      try (FileInputStream trustStoreStream = new FileInputStream(trustStore)) {
        // A null storePassword loads the file without an integrity check.
        keystore = StorageImpl.loadFromStream(trustStoreStream, KeyStore.getDefaultType(), storePassword);
      }
      Enumeration<String> aliases = keystore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        Certificate certificate = keystore.getCertificate(alias);
        ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(entity, "TrustStorage")).addTrustedCert(new ByteArrayInputStream(certificate.getEncoded()), alias, null, entity);
        if (log.isDebugEnabled()) {
          log.debug("Trusted certificate " + alias + " imported from auxiliary truststore " + trustStore.getAbsolutePath());
        }
      }
    } else if (log.isWarnEnabled()) {
      log.warn("Auxiliary truststore " + trustStore.getAbsolutePath() + " does not exist, skipping");
    }
  }

  private void reportFailedToAdd(Exception e, Entity entity) {
    StorageImpl.reportException(e, new LocalizationObject("TrustStorage.Failed_to_add_trusted_certificate", new Object[]{}));
  }

  public static Entity constructor() {
    return ((TrustStorageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
