/*
 * Stand-in for the toolkit's algorithm identifier: an object id, an optional parameter and the
 * JCA name the callers hand to MessageDigest, KeyGenerator and Cipher. Equal when the OID is.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {
  public static final AlgorithmID sha = new AlgorithmID("1.3.14.3.2.26", "SHA", "SHA-1");
  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1", "SHA-1");
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5");
  public static final AlgorithmID des_CBC =
      new AlgorithmID("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding");
  public static final AlgorithmID des_EDE3_CBC =
      new AlgorithmID("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding");
  public static final AlgorithmID rc2_CBC =
      new AlgorithmID("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding");
  public static final AlgorithmID rsaEncryption =
      new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding");

  private static final AlgorithmID[] KNOWN =
      { sha1, md5, des_CBC, des_EDE3_CBC, rc2_CBC, rsaEncryption };

  ObjectID algorithm;
  String name;
  String implementationName;
  ASN1Object parameter;

  AlgorithmID(String oid, String name, String implementationName) {
    this.algorithm = new ObjectID(oid);
    this.name = name;
    this.implementationName = implementationName;
  }

  /** Reads an AlgorithmIdentifier; the result is a new object with the parsed parameter. */
  public static AlgorithmID fromASN1(ASN1Encodable encodable) {
    AlgorithmIdentifier ai = AlgorithmIdentifier.getInstance(encodable);
    String oid = ai.getAlgorithm().getId();
    AlgorithmID id = new AlgorithmID(oid, oid, oid);
    // Only the six OIDs in KNOWN get a name and JCA name here. Any other OID keeps its dotted
    // string as both, whereas the toolkit looks names up in a much larger registry.
    for (AlgorithmID known : KNOWN)
      if (known.algorithm.equals(id.algorithm))
        id = new AlgorithmID(oid, known.name, known.implementationName);
    if (ai.getParameters() != null && !(ai.getParameters() instanceof DERNull))
      id.parameter = ASN1Object.of(ai.getParameters());
    return id;
  }

  /** The AlgorithmIdentifier; digests and RSA without a parameter get NULL. */
  public AlgorithmIdentifier toASN1() {
    return new AlgorithmIdentifier(new org.bouncycastle.asn1.ASN1ObjectIdentifier(
        (String)algorithm.getValue()), parameter != null ? parameter.toASN1() : DERNull.INSTANCE);
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public String getName() {
    return name;
  }

  public String getImplementationName() {
    return implementationName;
  }

  public ASN1Object getParameter() {
    return parameter;
  }

  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  public boolean equals(Object obj) {
    return (obj instanceof AlgorithmID) && algorithm.equals(((AlgorithmID)obj).algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }

  public String toString() {
    return name;
  }
}
