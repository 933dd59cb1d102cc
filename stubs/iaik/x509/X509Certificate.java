/* Stand-in for the toolkit's X.509 certificate: Bouncy Castle's, made from the DER encoding. */
package iaik.x509;

import java.security.cert.CertificateException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class X509Certificate extends X509CertificateObject {

  public X509Certificate(byte[] encoded) throws CertificateException {
    super(Certificate.getInstance(encoded));
  }
}
