/* Stand-in for the toolkit's PKCS#7 IssuerAndSerialNumber; equal when issuer and serial are. */
package iaik.pkcs.pkcs7;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber {
  org.bouncycastle.asn1.cms.IssuerAndSerialNumber asn;

  public IssuerAndSerialNumber(X509Certificate certificate) {
    this(new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
        X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()),
        certificate.getSerialNumber()));
  }

  IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber asn) {
    this.asn = asn;
  }

  public boolean equals(Object obj) {
    return (obj instanceof IssuerAndSerialNumber) && asn.equals(((IssuerAndSerialNumber)obj).asn);
  }

  public int hashCode() {
    return asn.hashCode();
  }

  public String toString() {
    return asn.getName() + ", serial " + asn.getSerialNumber().getValue();
  }
}
