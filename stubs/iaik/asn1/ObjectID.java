/* Stand-in for the toolkit's ASN.1 OBJECT IDENTIFIER with the constants this project names. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {
  public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");
  public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2");
  public static final ObjectID pkcs7_envelopedData = new ObjectID("1.2.840.113549.1.7.3");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5");
  public static final ObjectID symmetricCapabilities = new ObjectID("1.2.840.113549.1.9.15");

  String id;

  public ObjectID(String id) {
    this.id = id;
  }

  public Object getValue() {
    return id;
  }

  public ASN1Encodable toASN1() {
    return new ASN1ObjectIdentifier(id);
  }

  public boolean equals(Object obj) {
    return (obj instanceof ObjectID) && id.equals(((ObjectID)obj).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return id;
  }
}
