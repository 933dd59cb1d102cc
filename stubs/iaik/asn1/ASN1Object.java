/*
 * Stand-in for the toolkit's ASN.1 base class: only the members this project calls. The
 * encoding work is handed on to Bouncy Castle (toASN1 and of convert between the two forms).
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public abstract class ASN1Object {

  /** The value: a BigInteger, byte[], String (object id) or the components. */
  public abstract Object getValue();

  /** The Bouncy Castle form of this object. */
  public abstract ASN1Encodable toASN1();

  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException("Not a constructed type!");
  }

  /** Wraps a Bouncy Castle object in the matching type of this package. */
  public static ASN1Object of(ASN1Encodable encodable) {
    final ASN1Primitive p = encodable.toASN1Primitive();
    if (p instanceof ASN1ObjectIdentifier)
      return new ObjectID(((ASN1ObjectIdentifier)p).getId());
    if (p instanceof ASN1Integer)
      return new INTEGER(((ASN1Integer)p).getValue());
    if (p instanceof ASN1OctetString)
      return new OCTET_STRING(((ASN1OctetString)p).getOctets());
    if (p instanceof ASN1Sequence) {
      SEQUENCE sequence = new SEQUENCE();
      for (ASN1Encodable component : (ASN1Sequence)p)
        sequence.addComponent(of(component));
      return sequence;
    }
    return raw(p);
  }

  /** Wraps a Bouncy Castle object as it is, without looking into it. */
  public static ASN1Object raw(final ASN1Encodable encodable) {
    return new ASN1Object() {
      public Object getValue() { return encodable; }
      public ASN1Encodable toASN1() { return encodable; }
    };
  }
}
