/* Stand-in for the toolkit's attribute: a type and its values, encoded by Bouncy Castle. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

public class Attribute {
  ObjectID type;
  ASN1Object[] values;

  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    this.values = values;
  }

  public org.bouncycastle.asn1.cms.Attribute toASN1() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ASN1Object value : values)
      v.add(value.toASN1());
    return new org.bouncycastle.asn1.cms.Attribute(
        new ASN1ObjectIdentifier((String)type.getValue()), new DERSet(v));
  }
}
