/* Stand-in for the toolkit's ASN.1 INTEGER; its value is a BigInteger. */
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

public class INTEGER extends ASN1Object {
  BigInteger value;

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public ASN1Encodable toASN1() {
    return new ASN1Integer(value);
  }
}
