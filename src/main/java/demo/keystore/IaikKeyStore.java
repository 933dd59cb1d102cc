/*
 * Reads keys and certificate chains from the demo key store that SetupKeyStore creates.
 */
package demo.keystore;

import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class IaikKeyStore
  implements KeyStoreConstants
{
  /**
   * Cache shared by all reads; SetupKeyStore sets it back to null after writing a new file so the
   * next load reads that file.
   */
  static KeyStore keyStore;

  static KeyStore load()
    throws IOException, GeneralSecurityException
  {
    if (keyStore == null) {
      KeyStore ks = KeyStore.getInstance("JCEKS");
      try (InputStream in = new FileInputStream(KS_FILENAME)) {
        ks.load(in, KS_PASSWORD);
      }
      // Assigned only after a successful load, so a failing file or password leaves the cache null
      // and the next call tries again.
      keyStore = ks;
    }
    return keyStore;
  }

  /**
   * Returns the certificate chain of the entry, its own certificate first.
   */
  public static X509Certificate[] getCertificateChain(int type, int entry)
    throws IOException, GeneralSecurityException
  {
    Certificate[] chain = load().getCertificateChain(KS_ALIASES[type][entry]);
    X509Certificate[] certificates = new X509Certificate[chain.length];
    // Each certificate is re-parsed from its DER encoding into the toolkit's X509Certificate type,
    // keeping the chain order.
    for (int i = 0; i < chain.length; i++)
      certificates[i] = new X509Certificate(chain[i].getEncoded());
    return certificates;
  }

  public static PrivateKey getPrivateKey(int type, int entry)
    throws IOException, GeneralSecurityException
  {
    // The key password is the store password, the same one SetupKeyStore uses for every entry.
    return (PrivateKey)load().getKey(KS_ALIASES[type][entry], KS_PASSWORD);
  }
}
