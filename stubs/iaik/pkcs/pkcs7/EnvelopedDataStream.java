/*
 * Stand-in for the toolkit's PKCS#7 EnvelopedData stream: the content key is encrypted for
 * each recipient and the content with the key, when it is encoded; Bouncy Castle's CMS
 * structures give the ASN.1 form.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.EnvelopedData;

public class EnvelopedDataStream {
  protected EncryptedContentInfoStream encrypted_content_info;
  protected SecretKey symmetric_key;
  protected Vector recipient_infos = new Vector();

  public EnvelopedDataStream() {
  }

  public void addRecipientInfo(RecipientInfo recipientInfo) {
    recipient_infos.addElement(recipientInfo);
  }

  /** The content key is encrypted for each recipient made from a certificate when encoding. */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    recipient_infos.clear();
    for (RecipientInfo recipientInfo : recipientInfos)
      addRecipientInfo(recipientInfo);
  }

  public RecipientInfo[] getRecipientInfos() {
    RecipientInfo[] recipientInfos = new RecipientInfo[recipient_infos.size()];
    recipient_infos.copyInto(recipientInfos);
    return recipientInfos;
  }

  /** The decrypted content; the cipher must be set up first. */
  public InputStream getInputStream() {
    return encrypted_content_info.getInputStream();
  }

  public void decode(InputStream is) throws PKCSParsingException, IOException {
    try {
      EnvelopedData envelopedData = EnvelopedData.getInstance(new DerInputStream(is).readElement());
      recipient_infos.clear();
      for (ASN1Encodable recipientInfo : envelopedData.getRecipientInfos())
        addRecipientInfo(new RecipientInfo(recipientInfo));
      encrypted_content_info = new EncryptedContentInfoStream(envelopedData.getEncryptedContentInfo());
    }
    catch (IllegalArgumentException ex) {
      throw new PKCSParsingException("Invalid EnvelopedData: " + ex);
    }
  }

  public ASN1Object toASN1Object() throws PKCSException {
    return toASN1Object(0);
  }

  /** Encrypts while encoding; the content goes into one octet string, blockSize is not used. */
  public ASN1Object toASN1Object(int blockSize) throws PKCSException {
    ASN1EncodableVector recipients = new ASN1EncodableVector();
    for (RecipientInfo recipientInfo : getRecipientInfos()) {
      if (recipientInfo.publicKey != null)
        recipientInfo.encryptKey(symmetric_key);
      recipients.add(recipientInfo.toASN1());
    }
    try {
      return ASN1Object.raw(new EnvelopedData(null, new DLSet(recipients),
          encrypted_content_info.toASN1(), (ASN1Set)null));
    }
    catch (GeneralSecurityException | IOException ex) {
      throw new PKCSException("Unable to encrypt the content: " + ex);
    }
  }
}
