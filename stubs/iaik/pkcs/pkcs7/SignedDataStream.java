/*
 * Stand-in for the toolkit's PKCS#7 SignedData stream. The content read through getInputStream
 * is kept, so that each encoding (and each verification) digests the whole content afresh, unless
 * a digest was set with setMessageDigest; Bouncy Castle's CMS structures give the ASN.1 form.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

public class SignedDataStream {
  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  /** IMPLICIT: the content is encoded inside; EXPLICIT: it is sent apart. */
  protected int mode = IMPLICIT;

  InputStream content;
  ByteArrayOutputStream contentRead = new ByteArrayOutputStream();
  AlgorithmID[] digestAlgorithms = new AlgorithmID[0];
  X509Certificate[] certificates = new X509Certificate[0];
  X509CRL[] crls;
  Vector<SignerInfo> signerInfos = new Vector<>();
  AlgorithmID messageDigestAlgorithm;
  byte[] messageDigest;

  public SignedDataStream() {
  }

  public SignedDataStream(InputStream content, int mode) {
    this.content = content;
    this.mode = mode;
  }

  /** For verifying explicit content, which is read through getInputStream. */
  public SignedDataStream(InputStream content, AlgorithmID[] digestAlgorithms) {
    this(content, EXPLICIT);
    this.digestAlgorithms = digestAlgorithms;
  }

  public void setInputStream(InputStream content) {
    this.content = content;
    contentRead.reset();
  }

  /** The content; what is read is kept for digesting. */
  public InputStream getInputStream() {
    InputStream in = (content != null) ? content : InputStream.nullInputStream();
    return new FilterInputStream(in) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
          contentRead.write(b);
        return b;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        if (count > 0)
          contentRead.write(b, off, count);
        return count;
      }
    };
  }

  /** The whole content: what was read through getInputStream and the rest. */
  byte[] content() throws IOException {
    // Reads whatever the caller left unread, so encoding or verifying here works even when
    // getInputStream was never read to its end; the toolkit's stream class instead expects the
    // caller to read the content fully through getInputStream before encoding explicit content or
    // calling verify.
    getInputStream().transferTo(OutputStream.nullOutputStream());
    return contentRead.toByteArray();
  }

  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }

  public void setCRLs(X509CRL[] crls) {
    this.crls = crls;
  }

  public X509CRL[] getCRLs() {
    return crls;
  }

  public void addSignerInfo(SignerInfo signerInfo) {
    signerInfos.addElement(signerInfo);
  }

  public SignerInfo[] getSignerInfos() {
    return signerInfos.toArray(new SignerInfo[0]);
  }

  /** A digest computed elsewhere, used in place of digesting the content. */
  public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest) {
    this.messageDigestAlgorithm = digestAlgorithm;
    this.messageDigest = digest;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    return toASN1Object(0);
  }

  /**
   * Encodes and signs. The content goes into one octet string; blockSize is not used.
   */
  public ASN1Object toASN1Object(int blockSize) throws PKCSException {
    try {
      byte[] data = content();
      List<ASN1Encodable> digestAlgorithmIDs = new ArrayList<>();
      for (AlgorithmID digestAlgorithm : digestAlgorithms)
        digestAlgorithmIDs.add(digestAlgorithm.toASN1());
      ASN1EncodableVector infos = new ASN1EncodableVector();
      for (SignerInfo signerInfo : signerInfos) {
        AlgorithmID digestAlgorithm = signerInfo.digestAlgorithm;
        infos.add(signerInfo.sign(digest(digestAlgorithm, data)));
        if (!digestAlgorithmIDs.contains(digestAlgorithm.toASN1()))
          digestAlgorithmIDs.add(digestAlgorithm.toASN1());
      }
      ASN1EncodableVector certs = new ASN1EncodableVector();
      for (X509Certificate certificate : certificates)
        certs.add(ASN1Sequence.getInstance(certificate.getEncoded()));
      ASN1EncodableVector crlList = new ASN1EncodableVector();
      for (X509CRL crl : (crls != null) ? crls : new X509CRL[0])
        crlList.add(ASN1Sequence.getInstance(crl.getEncoded()));
      // The content always goes into one primitive octet string; in the toolkit, a positive
      // blockSize splits implicit content into a constructed octet string of pieces of that size.
      ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.data,
          (mode == IMPLICIT && content != null) ? new DEROctetString(data) : null);
      return ASN1Object.raw(new org.bouncycastle.asn1.cms.SignedData(
          new DLSet(digestAlgorithmIDs.toArray(new ASN1Encodable[0])), contentInfo,
          certs.size() > 0 ? new DLSet(certs) : null,
          crlList.size() > 0 ? new DLSet(crlList) : null, new DLSet(infos)));
    }
    catch (GeneralSecurityException | IOException ex) {
      throw new PKCSException("Unable to sign: " + ex);
    }
  }

  /** The digest set by setMessageDigest for this algorithm, else the digest of the data. */
  private byte[] digest(AlgorithmID digestAlgorithm, byte[] data) throws GeneralSecurityException {
    return digestAlgorithm.equals(messageDigestAlgorithm) ? messageDigest
        : MessageDigest.getInstance(digestAlgorithm.getImplementationName()).digest(data);
  }

  /** Decodes a SignedData; explicit content given to the constructor is kept. */
  public void decode(InputStream is) throws PKCSParsingException, IOException {
    try {
      org.bouncycastle.asn1.cms.SignedData signedData =
          org.bouncycastle.asn1.cms.SignedData.getInstance(new DerInputStream(is).readElement());
      List<AlgorithmID> algorithms = new ArrayList<>();
      for (ASN1Encodable algorithm : signedData.getDigestAlgorithms())
        algorithms.add(AlgorithmID.fromASN1(algorithm));
      digestAlgorithms = algorithms.toArray(new AlgorithmID[0]);
      ASN1Encodable encapsulated = signedData.getEncapContentInfo().getContent();
      if (encapsulated == null)
        mode = EXPLICIT;
      else if (content == null) {
        mode = IMPLICIT;
        setInputStream(new ByteArrayInputStream(ASN1OctetString.getInstance(encapsulated).getOctets()));
      }
      List<X509Certificate> certs = new ArrayList<>();
      if (signedData.getCertificates() != null)
        for (ASN1Encodable certificate : signedData.getCertificates())
          if (certificate instanceof ASN1Sequence)
            certs.add(new X509Certificate(certificate.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
      certificates = certs.toArray(new X509Certificate[0]);
      ASN1Set crlSet = signedData.getCRLs();
      crls = null;
      if (crlSet != null) {
        crls = new X509CRL[crlSet.size()];
        for (int i = 0; i < crls.length; i++)
          crls[i] = new X509CRL(crlSet.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
      }
      signerInfos.clear();
      for (ASN1Encodable signerInfo : signedData.getSignerInfos())
        signerInfos.addElement(new SignerInfo(signerInfo));
    }
    catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new PKCSParsingException("Invalid SignedData: " + ex);
    }
  }

  /** Verifies the signer at the given index with its certificate, and returns that. */
  public X509Certificate verify(int signerIndex) throws SignatureException {
    IssuerAndSerialNumber signer = signer(signerIndex).issuerAndSerialNumber;
    for (X509Certificate certificate : certificates)
      if (signer.equals(new IssuerAndSerialNumber(certificate))) {
        verify(certificate.getPublicKey(), signerIndex);
        return certificate;
      }
    throw new SignatureException("Certificate of signer " + signer + " not included!");
  }

  public void verify(PublicKey key, int signerIndex) throws SignatureException {
    SignerInfo signerInfo = signer(signerIndex);
    try {
      byte[] data = content();
      signerInfo.verify(data, digest(signerInfo.digestAlgorithm, data), key);
    }
    catch (SignatureException ex) {
      throw ex;
    }
    catch (GeneralSecurityException | IOException ex) {
      throw new SignatureException("Unable to verify: " + ex);
    }
  }

  private SignerInfo signer(int signerIndex) throws SignatureException {
    if (signerIndex < 0 || signerIndex >= signerInfos.size() || signerInfos.get(signerIndex).asn == null)
      throw new SignatureException("No signer at index " + signerIndex);
    return signerInfos.get(signerIndex);
  }

  public String toString() {
    return "SignedData: " + certificates.length + " certificate(s), " + signerInfos.size()
        + " signer(s)" + (signerInfos.isEmpty() ? "" : ": " + signerInfos);
  }
}
