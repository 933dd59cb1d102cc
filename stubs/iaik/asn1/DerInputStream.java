/*
 * Stand-in for the toolkit's DER input stream. Each read method takes the next element from
 * the stream (Bouncy Castle parses it, definite or indefinite length, and reads no further) and
 * returns its contents.
 */
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class DerInputStream extends FilterInputStream {

  public DerInputStream(InputStream in) {
    super(in);
  }

  /** Reads the next element. */
  public ASN1Primitive readElement() throws IOException {
    ASN1Primitive element;
    try {
      element = new ASN1InputStream(in).readObject();
    }
    catch (RuntimeException ex) {
      throw new IOException("Invalid encoding: " + ex.getMessage());
    }
    if (element == null)
      throw new EOFException("No more ASN.1 elements");
    return element;
  }

  private static DerInputStream over(ASN1Encodable... elements) throws IOException {
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    for (ASN1Encodable element : elements)
      contents.write(element.toASN1Primitive().getEncoded(ASN1Encoding.DL));
    return new DerInputStream(new ByteArrayInputStream(contents.toByteArray()));
  }

  public DerInputStream readSequence() throws IOException {
    try {
      return over(ASN1Sequence.getInstance(readElement()).toArray());
    }
    catch (IllegalArgumentException ex) {
      throw new IOException("SEQUENCE expected");
    }
  }

  public ObjectID readObjectID() throws IOException {
    try {
      return new ObjectID(ASN1ObjectIdentifier.getInstance(readElement()).getId());
    }
    catch (IllegalArgumentException ex) {
      throw new IOException("OBJECT IDENTIFIER expected");
    }
  }

  public DerInputStream readContextSpecific() throws IOException {
    try {
      return over(ASN1TaggedObject.getInstance(readElement()).getExplicitBaseObject());
    }
    catch (RuntimeException ex) {
      throw new IOException("Context specific element expected");
    }
  }
}
