/*
 * Stand-in for the toolkit's PKCS#7 RecipientInfo: the content key encrypted with the
 * recipient's RSA public key (PKCS #1 v1.5), identified by issuer and serial number.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;

public class RecipientInfo {
  IssuerAndSerialNumber issuerAndSerialNumber;
  AlgorithmID keyEncryptionAlgorithm;
  PublicKey publicKey;
  byte[] encryptedKey;

  public RecipientInfo(X509Certificate recipient, AlgorithmID keyEncryptionAlgorithm)
      throws NoSuchAlgorithmException {
    cipher(keyEncryptionAlgorithm);
    this.issuerAndSerialNumber = new IssuerAndSerialNumber(recipient);
    this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    this.publicKey = recipient.getPublicKey();
  }

  RecipientInfo(ASN1Encodable encodable) {
    KeyTransRecipientInfo info = KeyTransRecipientInfo.getInstance(
        org.bouncycastle.asn1.cms.RecipientInfo.getInstance(encodable).getInfo());
    issuerAndSerialNumber = new IssuerAndSerialNumber(
        org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier().getId()));
    keyEncryptionAlgorithm = AlgorithmID.fromASN1(info.getKeyEncryptionAlgorithm());
    encryptedKey = info.getEncryptedKey().getOctets();
  }

  private static Cipher cipher(AlgorithmID algorithm) throws NoSuchAlgorithmException {
    try {
      return Cipher.getInstance(algorithm.getImplementationName());
    }
    catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    }
  }

  public void encryptKey(Key key) throws PKCSException {
    try {
      Cipher cipher = cipher(keyEncryptionAlgorithm);
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      encryptedKey = cipher.doFinal(key.getEncoded());
    }
    catch (GeneralSecurityException ex) {
      throw new PKCSException("Unable to encrypt the key: " + ex);
    }
  }

  /** Decrypts the content key; a wrong private key ends in a PKCSException. */
  public Key decryptKey(PrivateKey key) throws PKCSException, InvalidKeyException {
    try {
      Cipher cipher = cipher(keyEncryptionAlgorithm);
      cipher.init(Cipher.DECRYPT_MODE, key);
      return new SecretKeySpec(cipher.doFinal(encryptedKey), "RAW");
    }
    catch (InvalidKeyException ex) {
      throw ex;
    }
    catch (GeneralSecurityException ex) {
      throw new PKCSException("Unable to decrypt the key: " + ex);
    }
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  org.bouncycastle.asn1.cms.RecipientInfo toASN1() {
    return new org.bouncycastle.asn1.cms.RecipientInfo(new KeyTransRecipientInfo(
        new RecipientIdentifier(issuerAndSerialNumber.asn), keyEncryptionAlgorithm.toASN1(),
        new DEROctetString(encryptedKey)));
  }

  public String toString() {
    return "recipient: " + issuerAndSerialNumber;
  }
}
