/* Stand-in for the toolkit's ASN.1 SEQUENCE, encoded by Bouncy Castle. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DLSequence;

public class SEQUENCE extends ConstructedType {
  public ASN1Encodable toASN1() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ASN1Object component : components)
      v.add(component.toASN1());
    return new DLSequence(v);
  }
}
