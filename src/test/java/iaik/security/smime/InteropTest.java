/*
 * Builds S/MIME objects with the library and reads them with Bouncy Castle's CMS classes, and the
 * other way round, using the three demo keys loaded once for the class. Signing uses entry 1 on
 * the library side and entry 2 on the Bouncy Castle side, while both enveloping directions encrypt
 * for entry 0 only. Each check compares the recovered content byte for byte with DATA and ties the
 * signature or recipient to a certificate from TestKeys. The last test feeds each library reader
 * the other's output and expects its content-type check to fail with an exact IOException message.
 */
package iaik.security.smime;

import static iaik.security.smime.TestKeys.chains;
import static iaik.security.smime.TestKeys.keys;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#7 written by the library is read by Bouncy Castle's CMS classes, and the reverse. */
public class InteropTest {

  /**
   * Ends in CRLF and is plain ASCII, so no line-break conversion can change it between writer and
   * reader.
   */
  static final byte[] DATA = "Interop content\r\n".getBytes(StandardCharsets.US_ASCII);

  @BeforeClass
  public static void loadKeys() throws Exception {
    TestKeys.load();
  }

  /**
   * IMPLICIT places the content inside the SignedData, which lets Bouncy Castle read it through
   * getSignedContent without a separate data part; the chain of entry 1 travels with the
   * signature.
   */
  static byte[] ourSigned() throws Exception {
    SMimeSigned signed = new SMimeSigned(DATA, SignedDataStream.IMPLICIT);
    signed.setCertificates(chains[1]);
    signed.addSigner(keys[1], new IssuerAndSerialNumber(chains[1][0]));
    return signed.toByteArray();
  }

  /**
   * RC2-CBC with a 40-bit key and a single recipient, entry 0, so only keys[0] can open it.
   */
  static byte[] ourEncrypted() throws Exception {
    SMimeEncrypted encrypted = new SMimeEncrypted(DATA, AlgorithmID.rc2_CBC, 40);
    encrypted.addRecipient(chains[0][0], AlgorithmID.rsaEncryption);
    return encrypted.toByteArray();
  }

  @Test
  public void signedByLibraryVerifiesWithBouncyCastle() throws Exception {
    CMSSignedData cms = new CMSSignedData(ourSigned());
    assertArrayEquals(DATA, (byte[])cms.getSignedContent().getContent());
    // Only the first signer is checked, and ourSigned adds exactly one.
    SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
        .setProvider("BC").build(chains[1][0])));
  }

  @Test
  public void signedByBouncyCastleVerifiesWithLibrary() throws Exception {
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    // SHA1withRSA signature made with keys[2], naming chains[2][0] as the signer certificate.
    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
        new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
        .build(new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC")
            .build(keys[2]), chains[2][0]));
    generator.addCertificates(new JcaCertStore(Arrays.asList(chains[2])));
    // The true argument encapsulates DATA in the message, which the library's stream reader needs
    // because no detached content is passed to it.
    byte[] der = generator.generate(new CMSProcessableByteArray(DATA), true).getEncoded();

    SMimeSigned signed = new SMimeSigned(new ByteArrayInputStream(der));
    assertArrayEquals(DATA, signed.getInputStream().readAllBytes());
    // The library's verify returns the certificate of the signer it checked, so equality proves
    // the signature was matched to entry 2.
    assertEquals(chains[2][0], signed.verify());
  }

  @Test
  public void encryptedByLibraryDecryptsWithBouncyCastle() throws Exception {
    CMSEnvelopedData cms = new CMSEnvelopedData(ourEncrypted());
    // The recipient is found by the issuer and serial number of certificate 0, the identifier
    // ourEncrypted used for it.
    RecipientInformation recipient = cms.getRecipientInfos()
        .get(new JceKeyTransRecipientId(chains[0][0]));
    assertArrayEquals(DATA, recipient.getContent(
        new JceKeyTransEnvelopedRecipient(keys[0]).setProvider("BC")));
  }

  /** Bouncy Castle's stream generator writes indefinite lengths. */
  @Test
  public void encryptedByBouncyCastleDecryptsWithLibrary() throws Exception {
    CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
        (X509Certificate)chains[0][0]).setProvider("BC"));
    ByteArrayOutputStream der = new ByteArrayOutputStream();
    OutputStream out = generator.open(der, new JceCMSContentEncryptorBuilder(
        CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());
    out.write(DATA);
    // Closing writes the end-of-contents octets of the indefinite-length encoding; without it the
    // bytes in der are incomplete.
    out.close();

    SMimeEncrypted encrypted = new SMimeEncrypted(new ByteArrayInputStream(der.toByteArray()));
    // 168 is the key size the library reports for the DES-EDE3 content key; index 0 is the only
    // recipient in the message.
    assertEquals(168, encrypted.decryptSymmetricKey(keys[0], 0));
    assertArrayEquals(DATA, encrypted.getInputStream().readAllBytes());
  }

  @Test
  public void wrongContentTypeIsRefused() throws Exception {
    // Enveloped data given to SMimeSigned, and signed data to SMimeEncrypted, must each be refused
    // already in the constructor.
    try {
      new SMimeSigned(new ByteArrayInputStream(ourEncrypted()));
      fail("enveloped data read as signed data");
    } catch (IOException ex) {
      assertEquals("Content type not SignedData!", ex.getMessage());
    }
    try {
      new SMimeEncrypted(new ByteArrayInputStream(ourSigned()));
      fail("signed data read as enveloped data");
    } catch (IOException ex) {
      assertEquals("Content type not EnvelopedData!", ex.getMessage());
    }
  }
}
