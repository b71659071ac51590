package jetbrains.youtrack.core.ssl

import javax.net.ssl.SSLContext

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd

class SSLContextFactoryImpl : SSLContextFactory {
  /**
   * A null key still reaches createSSLContext, called on a null receiver.
   */
  @Deprecated("use createSSLContext top level function")
  override fun createContext(key: Entity?): SSLContext =
      key?.toXd<XdStorageEntry>().createSSLContext()
}
