/*
 * Declares a deprecated factory turning a storage entity into an SSLContext.
 */
package jetbrains.youtrack.core.ssl;

import javax.net.ssl.SSLContext;

import jetbrains.exodus.entitystore.Entity;

/**
 * SSL/TLS context factory.
 */
@Deprecated
public interface SSLContextFactory {
  SSLContext createContext(Entity entity);
}
