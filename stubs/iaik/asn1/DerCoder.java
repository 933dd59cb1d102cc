/* Stand-in for the toolkit's DER coder: Bouncy Castle writes the encoding. */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;

public class DerCoder {

  public static byte[] encode(ASN1Object object) {
    try {
      // definite lengths; sets keep the order they were built in (signed attributes are DER sets)
      return object.toASN1().toASN1Primitive().getEncoded(ASN1Encoding.DL);
    }
    catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public static void encodeTo(ASN1Object object, OutputStream out) throws IOException {
    out.write(encode(object));
    out.flush();
  }
}
