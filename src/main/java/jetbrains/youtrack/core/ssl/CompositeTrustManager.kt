/*
 * Combines two X.509 trust managers so that a certificate chain is trusted when either one accepts
 * it. Each check tries the first delegate and asks the second only if the first threw a
 * CertificateException. When both fail, both errors are logged at error level and a new
 * CertificateException is thrown. The private helpers log each delegate's failure at debug level
 * and hand the exception back as a return value instead of throwing it. Accepted issuers are the
 * two delegates' lists joined together.
 */
package jetbrains.youtrack.core.ssl

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import mu.KLogging

class CompositeTrustManager(private val delegate1: X509TrustManager, private val delegate2: X509TrustManager) : X509TrustManager {
  companion object: KLogging()

  override fun checkClientTrusted(certChain: Array<X509Certificate>, authType: String) {
    val delegate1Error = checkCT(delegate1, certChain, authType)
    if (delegate1Error == null) {
      return
    }

    val delegate2Error = checkCT(delegate2, certChain, authType)
    if (delegate2Error == null) {
      return
    }

    logger.error("checkClientTrusted using $delegate1 failed", delegate1Error)
    logger.error("checkClientTrusted using $delegate2 failed", delegate2Error)
    throw CertificateException("None of the delegates checked the chain successfully")
  }

  override fun checkServerTrusted(certChain: Array<X509Certificate>, authType: String) {
    val delegate1Error = checkST(delegate1, certChain, authType)
    if (delegate1Error == null) {
      return
    }

    val delegate2Error = checkST(delegate2, certChain, authType)
    if (delegate2Error == null) {
      return
    }

    logger.error(delegate1Error) { "checkServerTrusted using $delegate1 failed" }
    logger.error(delegate2Error) { "checkServerTrusted using $delegate2 failed" }
    throw CertificateException("Non of the delegates checked the chain successfully")
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> {
    // The first delegate's issuers come first, and duplicates are kept.
    return delegate1.acceptedIssuers + delegate2.acceptedIssuers
  }

  /**
   * Only CertificateException is caught, so any other exception from the delegate reaches the
   * caller unchanged.
   */
  private fun checkST(delegate: X509TrustManager, certChain: Array<X509Certificate>, authType: String): CertificateException? {
    try {
      delegate.checkServerTrusted(certChain, authType)
      return null
    } catch (e: CertificateException) {
      logger.debug("checkServerTrusted using $delegate failed", e)
      return e
    }
  }

  private fun checkCT(delegate: X509TrustManager, certChain: Array<X509Certificate>, authType: String): CertificateException? {
    try {
      delegate.checkClientTrusted(certChain, authType)
      return null
    } catch (e: CertificateException) {
      logger.debug("checkClientTrusted using $delegate failed", e)
      return e
    }
  }
}
