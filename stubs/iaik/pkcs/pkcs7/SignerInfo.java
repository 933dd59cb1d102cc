/*
 * Stand-in for the toolkit's PKCS#7 SignerInfo: RSA (PKCS #1 v1.5) over the DER encoded
 * authenticated attributes, to which each signing adds a fresh messageDigest attribute.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerIdentifier;

public class SignerInfo {
  IssuerAndSerialNumber issuerAndSerialNumber;
  AlgorithmID digestAlgorithm;
  PrivateKey privateKey;
  Attribute[] authenticatedAttributes = new Attribute[0];
  /** The encoding as last signed, or as parsed. */
  org.bouncycastle.asn1.cms.SignerInfo asn;

  public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm,
                    PrivateKey privateKey) {
    this.issuerAndSerialNumber = issuerAndSerialNumber;
    this.digestAlgorithm = digestAlgorithm;
    this.privateKey = privateKey;
  }

  SignerInfo(ASN1Encodable encodable) {
    asn = org.bouncycastle.asn1.cms.SignerInfo.getInstance(encodable);
    issuerAndSerialNumber = new IssuerAndSerialNumber(
        org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(asn.getSID().getId()));
    digestAlgorithm = AlgorithmID.fromASN1(asn.getDigestAlgorithm());
  }

  public void setAuthenticatedAttributes(Attribute[] attributes) {
    this.authenticatedAttributes = attributes;
  }

  private Signature signature() throws GeneralSecurityException {
    return Signature.getInstance(digestAlgorithm.getImplementationName().replace("-", "") + "withRSA");
  }

  /** Signs the authenticated attributes together with the given content digest. */
  org.bouncycastle.asn1.cms.SignerInfo sign(byte[] digest)
      throws GeneralSecurityException, IOException {
    ASN1EncodableVector attributes = new ASN1EncodableVector();
    for (Attribute attribute : authenticatedAttributes)
      attributes.add(attribute.toASN1());
    // This attribute is added and the attribute set is signed even when no authenticated
    // attributes were set; in the toolkit, a signer without authenticated attributes signs the
    // content digest directly.
    attributes.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest,
                                                           new DERSet(new DEROctetString(digest))));
    DERSet signed = new DERSet(attributes);
    Signature signature = signature();
    signature.initSign(privateKey);
    signature.update(signed.getEncoded(ASN1Encoding.DER));
    asn = new org.bouncycastle.asn1.cms.SignerInfo(
        new SignerIdentifier(issuerAndSerialNumber.asn), digestAlgorithm.toASN1(), signed,
        AlgorithmID.rsaEncryption.toASN1(), new DEROctetString(signature.sign()), null);
    return asn;
  }

  /** Verifies the signature over the given content and its digest with the signer's public key. */
  void verify(byte[] content, byte[] digest, PublicKey key) throws SignatureException {
    try {
      Signature signature = signature();
      signature.initVerify(key);
      ASN1Set signed = asn.getAuthenticatedAttributes();
      if (signed == null)
        signature.update(content);
      else {
        org.bouncycastle.asn1.cms.Attribute messageDigest =
            new AttributeTable(signed).get(CMSAttributes.messageDigest);
        if (messageDigest == null || !MessageDigest.isEqual(digest,
            ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets()))
          throw new SignatureException("Message digest does not match the content!");
        signature.update(signed.getEncoded(ASN1Encoding.DER));
      }
      if (!signature.verify(asn.getEncryptedDigest().getOctets()))
        throw new SignatureException("Signature verification failed!");
    }
    catch (SignatureException ex) {
      throw ex;
    }
    catch (GeneralSecurityException | IOException ex) {
      throw new SignatureException(ex.toString());
    }
  }

  public String toString() {
    return "signer: " + issuerAndSerialNumber + ", digest: " + digestAlgorithm;
  }
}
