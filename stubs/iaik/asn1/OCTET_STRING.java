/* Stand-in for the toolkit's ASN.1 OCTET STRING; its value is the bytes. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {
  byte[] value;

  public OCTET_STRING(byte[] value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public ASN1Encodable toASN1() {
    return new DEROctetString(value);
  }
}
