/*
 * Presents a message whose Content-Type header is reported as the signature type. The two
 * pkcs7-mime values are rewritten: "application/pkcs7-mime" becomes "application/pkcs7-signature".
 * The other pkcs7-mime value, or a missing header, becomes "application/x-pkcs7-signature". Any
 * other value is returned unchanged.
 */
package iaik.security.smime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

class SignatureMimeMessage extends MimeMessage
{
  private final EncryptedContent content;

  public String
      getContentType()
      throws MessagingException
  {
    // A null delimiter makes getHeader return only the first Content-Type value.
    String res = this.getHeader("Content-Type", null);
    if (res != null && !res.equals("application/x-pkcs7-mime")
        && !res.equals("application/pkcs7-mime"))
    {
      return res;
    }
    else if (res != null && res.equals("application/pkcs7-mime"))
      return "application/pkcs7-signature";
    else
      return "application/x-pkcs7-signature";
  }


  public
      SignatureMimeMessage(EncryptedContent content, Session session, InputStream in)
      throws MessagingException
  {
    super(session, in);
    this.content = content;
  }

}
