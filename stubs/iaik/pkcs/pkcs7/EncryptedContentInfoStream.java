/*
 * Stand-in for the toolkit's PKCS#7 EncryptedContentInfo: the content, encrypted with a JCA
 * cipher when it is encoded, or the parsed encrypted content, decrypted as it is read.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

public class EncryptedContentInfoStream {
  ObjectID contentType;
  InputStream content;
  byte[] encryptedContent;
  AlgorithmID contentEncryptionAlgorithm;
  Cipher cipher;

  public EncryptedContentInfoStream(ObjectID contentType, InputStream content) {
    this.contentType = contentType;
    this.content = content;
  }

  EncryptedContentInfoStream(EncryptedContentInfo info) {
    contentType = new ObjectID(info.getContentType().getId());
    contentEncryptionAlgorithm = AlgorithmID.fromASN1(info.getContentEncryptionAlgorithm());
    encryptedContent = info.getEncryptedContent() == null ? new byte[0]
        : info.getEncryptedContent().getOctets();
  }

  /** Sets up the cipher for encrypting; the algorithm is copied with its current parameter. */
  public void setupCipher(AlgorithmID algorithm, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    contentEncryptionAlgorithm = AlgorithmID.fromASN1(algorithm.toASN1());
    cipher = init(Cipher.ENCRYPT_MODE, key, params);
  }

  /** Sets up the cipher for decrypting with the parsed algorithm. */
  public void setupCipher(Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    // The IV must come in params, because the parameter parsed into the algorithm is not used
    // here; the toolkit takes it from the algorithm.
    cipher = init(Cipher.DECRYPT_MODE, key, params);
  }

  private Cipher init(int mode, Key key, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    String name = contentEncryptionAlgorithm.getImplementationName();
    try {
      Cipher c = Cipher.getInstance(name);
      c.init(mode, new SecretKeySpec(key.getEncoded(), name.substring(0, name.indexOf('/'))), params);
      return c;
    }
    catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    }
  }

  public AlgorithmID getContentEncryptionAlgorithm() {
    return contentEncryptionAlgorithm;
  }

  /** The decrypted content. */
  public InputStream getInputStream() {
    return new CipherInputStream(new ByteArrayInputStream(encryptedContent), cipher);
  }

  EncryptedContentInfo toASN1() throws IOException, GeneralSecurityException {
    // The whole content is read into memory and encrypted in one doFinal call, whereas the toolkit
    // encrypts it as it streams.
    return new EncryptedContentInfo(new ASN1ObjectIdentifier((String)contentType.getValue()),
        contentEncryptionAlgorithm.toASN1(), new DEROctetString(cipher.doFinal(content.readAllBytes())));
  }
}
