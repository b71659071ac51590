/*
 * Adds an extension property that names a certificate's public key algorithm, appending the key
 * size in bits for DSA and RSA keys.
 */
package jetbrains.youtrack.core.ssl

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.RSAPublicKey
import java.util.Locale

val Certificate.publicKeyAlgorithm: String
  get() {
    // Certificates other than X.509 are reported as "Unknown".
    if (this !is X509Certificate) {
      return "Unknown"
    }
    val alg = publicKey.algorithm.uppercase(Locale.ROOT)
    // For example, an RSA key with a 2048-bit modulus yields "RSA(2048)", while other algorithms
    // get no suffix.
    val keySizeSuffix = when (alg) {
      "DSA" -> "(" + (publicKey as DSAPublicKey).y.bitLength() + ")"
      "RSA" -> "(" + (publicKey as RSAPublicKey).modulus.bitLength() + ")"
      else -> ""
    }
    return alg + keySizeSuffix
  }
