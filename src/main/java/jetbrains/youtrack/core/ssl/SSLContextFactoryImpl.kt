package jetbrains.youtrack.core.ssl

import javax.net.ssl.SSLContext

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd

class SSLContextFactoryImpl : SSLContextFactory {
  /**
   * A null key still reaches createSSLContext, which then builds the context without a key.
   */
  @Deprecated("use createSSLContext top level function")
  override fun createContext(key: Entity?): SSLContext =
      createSSLContext(key?.toXd<XdStorageEntry>())
}
