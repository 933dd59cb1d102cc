/*
 * A MIME body part that writes its content through CanonicalizeOutputStream so every line ends in
 * CR LF. When a signer is attached, the same canonical bytes also pass through a
 * DigestOutputStream using the algorithm named by signed.digestAlgorithm. The resulting digest
 * is stored as the message digest of the signed data, so it covers exactly the bytes written to
 * out.
 */
package iaik.security.smime;

import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class SMimeBodyPart
        extends MimeBodyPart {
  SMimeSigned signed;

  public SMimeBodyPart(DataHandler part, SMimeSigned signed) {
    this.signed = signed;
    super.dh = part;
  }

  public void writeTo(OutputStream out)
          throws MessagingException, IOException {
    try {
      if (signed == null) {
        BufferedOutputStream bo = new BufferedOutputStream(out);
        super.writeTo(new CanonicalizeOutputStream(bo));
      } else { //digest this mime body part and set it as the message digest of the signed data
        MessageDigest messageDigest =
                MessageDigest.getInstance(signed.digestAlgorithm.getImplementationName());
        BufferedOutputStream bo = new BufferedOutputStream(out);
        DigestOutputStream dos = new DigestOutputStream(bo, messageDigest);
        super.writeTo(new CanonicalizeOutputStream(dos));
        byte[] digest = messageDigest.digest();
        signed.setMessageDigest(signed.digestAlgorithm, digest);
      }
    } catch (NoSuchAlgorithmException ex) {
      // NoSuchAlgorithmException is rethrown unchecked as InternalErrorException.
      throw new InternalErrorException(ex); //internal error
    }
  }

}
