/*
 * Exercises the S/MIME content classes through JavaMail: each test builds SignedContent or
 * EncryptedContent, places it in a MimeMessage, writes the message to bytes with TestKeys.write
 * and parses it back with TestKeys.parse before checking content and signer. Tampering tests edit
 * the written bytes and expect verify to throw a SignatureException whose message starts with
 * "Message digest". Further tests cover certificates-only messages, line-break canonicalizing
 * across separate writes, decryption by each recipient, signing then encrypting, and the switch
 * between old and new content type names, which is global state and is restored afterwards.
 */
package iaik.security.smime;

import static iaik.security.smime.TestKeys.chains;
import static iaik.security.smime.TestKeys.keys;
import static iaik.security.smime.TestKeys.parse;
import static iaik.security.smime.TestKeys.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.BeforeClass;
import org.junit.Test;

public class MailTest {

  @BeforeClass
  public static void loadKeys() throws Exception {
    TestKeys.load();
  }

  /**
   * The boolean selects implicit signing (true, the content inside the PKCS#7 object) or a
   * clear-signed multipart (false); both sign with entry 1 and carry its chain.
   */
  static SignedContent signed(boolean signing) throws Exception {
    SignedContent content = new SignedContent(signing);
    content.setText("Hello world");
    content.setCertificates(chains[1]);
    content.setSigner((RSAPrivateKey)keys[1], chains[1][0]);
    return content;
  }

  /**
   * Any content that is not a SignedContent is cast to EncryptedContent, so other types end in a
   * ClassCastException; setHeaders runs after setContent so it acts on the message that now holds
   * the content.
   */
  static byte[] mail(Object content, String type) throws Exception {
    MimeMessage message = new MimeMessage(TestKeys.session);
    message.setContent(content, type);
    if (content instanceof SignedContent)
      ((SignedContent)content).setHeaders(message);
    else
      ((EncryptedContent)content).setHeaders(message);
    return write(message);
  }

  /**
   * Succeeds only when verify throws a SignatureException with the given message prefix; a normal
   * return fails the test and other exceptions pass through.
   */
  static void assertVerifyFails(SignedContent content, String message) {
    try {
      content.verify();
      fail("verified");
    }
    catch (SignatureException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().startsWith(message));
    }
  }

  @Test
  public void signedDataVerifiesAndTamperingIsFound() throws Exception {
    SignedContent content = signed(true);
    MimeMessage received = parse(mail(content, content.getContentType()));
    SignedContent parsed = (SignedContent)received.getContent();
    assertEquals("Hello world", parsed.getContent());
    assertEquals(chains[1][0], parsed.verify());

    // Replacing "Hello world" by "Hello World" changes one byte and keeps the length, so under
    // ISO-8859-1 every other byte is preserved, the DER lengths stay valid and only the digest
    // check can fail.
    byte[] der = received.getInputStream().readAllBytes();
    String text = new String(der, StandardCharsets.ISO_8859_1).replace("Hello world", "Hello World");
    SignedContent tampered = new SignedContent(new ByteArrayDataSource(
        text.getBytes(StandardCharsets.ISO_8859_1), received.getContentType()));
    assertEquals("Hello World", tampered.getContent());
    assertVerifyFails(tampered, "Message digest");
  }

  @Test
  public void certsOnlyCarriesCertificatesAndNoSignature() throws Exception {
    // No signer is set; the certificates-only form carries the chain of entry 0 and is written
    // with the file name smime.p7c.
    SignedContent content = new SignedContent(true, SignedContent.CERTS_ONLY);
    content.setCertificates(chains[0]);
    byte[] raw = mail(content, content.getContentType());
    assertTrue(new String(raw).contains("smime.p7c"));
    SignedContent parsed = (SignedContent)parse(raw).getContent();
    assertArrayEquals(chains[0], parsed.getCertificates());
    assertVerifyFails(parsed, "S/MIME message contains only certificates");
  }

  @Test
  public void clearSignedMultipartVerifiesAndTamperingIsFound() throws Exception {
    SMimeMultipart data = new SMimeMultipart();
    MimeBodyPart part = new MimeBodyPart();
    part.setText("Hello world\nsecond line");
    data.addBodyPart(part);
    SignedContent content = new SignedContent(false);
    content.setContent(data);
    content.setCertificates(chains[1]);
    content.setSigner((RSAPrivateKey)keys[1], chains[1][0]);
    byte[] raw = mail(content, content.getContentType());

    SignedContent parsed = (SignedContent)parse(raw).getContent();
    MimeMultipart multipart = (MimeMultipart)parsed.getContent();
    // The text was set with a bare LF and comes back with CRLF, the canonical form in which the
    // part is signed.
    assertEquals("Hello world\r\nsecond line", multipart.getBodyPart(0).getContent());
    assertEquals(chains[1][0], parsed.verify());

    // "second" occurs only in the signed body part, so the multipart still parses while its digest
    // no longer matches.
    String tampered = new String(raw, StandardCharsets.ISO_8859_1).replace("second", "Second");
    parsed = (SignedContent)parse(tampered.getBytes(StandardCharsets.ISO_8859_1)).getContent();
    parsed.getContent();
    assertVerifyFails(parsed, "Message digest");

    // An unknown micalg value already fails while the content is parsed, with an IOException,
    // before any verification is tried.
    String unknownMic = new String(raw, StandardCharsets.ISO_8859_1).replace("micalg=SHA-1", "micalg=SHA-512");
    try {
      parse(unknownMic.getBytes(StandardCharsets.ISO_8859_1)).getContent();
      fail("parsed");
    }
    catch (IOException ex) {
      assertTrue(ex.getMessage().contains("Unknown MIC algorithm"));
    }
  }

  @Test
  public void canonicalizingKeepsLineBreaksAcrossWrites() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The chunks split line breaks across writes: "a\r" then "\nb" must give a single CRLF, the CR
    // before "d" gains an LF, and each LF in "\ne\n" gains a CR, giving "a\r\nbc\r\nd\r\ne\r\n".
    CanonicalizeOutputStream canonical = new CanonicalizeOutputStream(out);
    for (String chunk : new String[] { "a\r", "\nb", "c\r", "d", "\ne\n" })
      canonical.write(chunk.getBytes(), 0, chunk.length());
    assertEquals("a\r\nbc\r\nd\r\ne\r\n", out.toString());
  }

  @Test
  public void clearSignedDataPartMustBeWhatWasSigned() throws Exception {
    // The signature covers "Pay 10 EUR", but the data part of the forged multipart/signed says
    // "Pay 9999 EUR"; verify must digest the part actually present and therefore fail.
    SMimeSigned signature = new SMimeSigned("Content-Type: text/plain\r\n\r\nPay 10 EUR".getBytes(), 1);
    signature.setCertificates(chains[1]);
    signature.addSigner(keys[1], new IssuerAndSerialNumber(chains[1][0]));
    String body = "--b\r\nContent-Type: text/plain\r\n\r\nPay 9999 EUR\r\n--b\r\n"
        + "Content-Type: application/x-pkcs7-signature\r\nContent-Transfer-Encoding: base64\r\n\r\n"
        + Base64.getMimeEncoder().encodeToString(signature.toByteArray()) + "\r\n--b--\r\n";
    SignedContent forged = new SignedContent(new ByteArrayDataSource(body.getBytes(), "multipart/signed; "
        + "boundary=b; protocol=\"application/x-pkcs7-signature\"; micalg=SHA-1"));
    assertEquals("Pay 9999 EUR", forged.getContent());
    assertVerifyFails(forged, "Message digest does not match the content!");
  }

  @Test
  public void signerVerifiesInSigningMode() throws Exception {
    // The sender's own object verifies right after writing in both modes: verify() returns the
    // signer certificate, the signer's public key passes and the public key of entry 0 must throw.
    for (boolean signing : new boolean[] { true, false }) {
      SignedContent content = signed(signing);
      mail(content, content.getContentType());
      assertEquals(chains[1][0], content.verify());
      content.verify(chains[1][0].getPublicKey());
      try {
        content.verify(chains[0][0].getPublicKey());
        fail("verified with another key");
      }
      catch (SignatureException ex) {
      }
    }
  }

  @Test
  public void encryptedDecryptsForEachRecipientOnly() throws Exception {
    // Each pair gives an algorithm and the key length passed for it; keySizes holds what
    // decryptSymmetricKey reports, so the 0 passed for DES-EDE3 still yields 168.
    Object[][] algorithms = { { AlgorithmID.des_CBC, 56 }, { AlgorithmID.des_EDE3_CBC, 0 },
                              { AlgorithmID.rc2_CBC, 40 } };
    int[] keySizes = { 56, 168, 40 };
    for (int a = 0; a < algorithms.length; a++) {
      EncryptedContent content = new EncryptedContent();
      content.addRecipient(chains[0][0], AlgorithmID.rsaEncryption);
      content.addRecipient(chains[2][0], AlgorithmID.rsaEncryption);
      content.setText("Hello world");
      content.setEncryptionAlgorithm((AlgorithmID)algorithms[a][0], (Integer)algorithms[a][1]);
      byte[] raw = mail(content, content.getContentType());

      // The recipient index is the position in the order of addRecipient calls: entry 0 first,
      // entry 2 second; each decryption parses a fresh object from the raw bytes.
      int[] recipients = { 0, 2 };
      for (int index = 0; index < 2; index++) {
        EncryptedContent parsed = new EncryptedContent(parse(raw).getDataHandler().getDataSource());
        assertEquals(keySizes[a], parsed.decryptSymmetricKey(keys[recipients[index]], index));
        assertEquals(algorithms[a][0], parsed.getEncryptionAlgorithm());
        assertEquals("Hello world", parsed.getContent());
      }
      // The key of entry 2 offered for recipient index 0, which belongs to entry 0, must raise
      // SMimeException.
      EncryptedContent parsed = new EncryptedContent(parse(raw).getDataHandler().getDataSource());
      try {
        parsed.decryptSymmetricKey(keys[2], 0);
        fail("decrypted with the wrong key");
      }
      catch (SMimeException ex) {
      }
    }
  }

  @Test
  public void signedThenEncryptedVerifiesAfterDecryption() throws Exception {
    // The implicitly signed content becomes the plaintext, so after decryption the content is
    // again a SignedContent whose signer is entry 1.
    EncryptedContent content = new EncryptedContent(signed(true));
    content.addRecipient(chains[0][0], AlgorithmID.rsaEncryption);
    byte[] raw = mail(content, content.getContentType());

    EncryptedContent parsed = new EncryptedContent(parse(raw).getDataHandler().getDataSource());
    parsed.decryptSymmetricKey(keys[0], 0);
    SignedContent inner = (SignedContent)parsed.getContent();
    assertEquals("Hello world", inner.getContent());
    assertEquals(chains[1][0], inner.verify());
  }

  @Test
  public void newContentTypesAreWrittenAndParsed() throws Exception {
    // The setting is shared by all later messages, so the finally block switches back to the old
    // names, which the last assertion then checks.
    SMimeParameters.useNewContentTypes(true);
    try {
      SignedContent content = signed(false);
      byte[] raw = mail(content, content.getContentType());
      assertTrue(new String(raw).contains("application/pkcs7-signature"));
      assertEquals(chains[1][0], ((SignedContent)parse(raw).getContent()).verify());

      content = signed(true);
      raw = mail(content, content.getContentType());
      assertTrue(new String(raw).contains("application/pkcs7-mime"));
      assertEquals(chains[1][0], ((SignedContent)parse(raw).getContent()).verify());
    }
    finally {
      SMimeParameters.useNewContentTypes(false);
    }
    byte[] raw = mail(signed(false), signed(false).getContentType());
    assertTrue(new String(raw).contains("application/x-pkcs7-signature"));
  }
}
