/*
 * Fills a 10000-byte buffer with random data and round-trips it through S/MIME signing,
 * enveloping, and both together, using keys and certificates from the demo key store. start calls
 * setupCertificates first because every test reads the certificate and key fields it fills. Each
 * test writes the encoded message into a byte array and parses it back. It then copies the
 * recovered content out with a StreamCopier and compares it byte by byte with the buffer, throwing
 * a RuntimeException on any mismatch. The combined test joins signer and encryptor with a pipe and
 * a Writer thread.
 */
package demo.smime;

import demo.keystore.IaikKeyStore;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.security.provider.IAIK;
import iaik.security.smime.SMimeEncrypted;
import iaik.security.smime.SMimeSigned;
import iaik.utils.CryptoUtils;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.PrivateKey;
import java.util.Random;

/**
   Tests S/MIME signing and encryption of streamed random data.
  */
public class SMimeStream {
  /**
   * Size of the test message in bytes; every round trip must reproduce all 10000 bytes.
   */
  static final int BUF_SIZE = 10000;

  /**
   * The unseeded Random fills this in the constructor, so the content differs on each run; it only
   * serves as the reference for the equality checks.
   */
  byte[] buffer = new byte[BUF_SIZE];

  /**
   * The chain of the signer; it is embedded in every signed message, and its first element is the
   * signer's certificate.
   */
  X509Certificate[] certificates;
  X509Certificate signerCertificate;
  PrivateKey signerPrivateKey;
  /**
   * Two entries, filled by setupCertificates; index 0 and 1 pair with the same indices of
   * recipientPrivateKeys.
   */
  X509Certificate[] recipientCertificates;
  PrivateKey[] recipientPrivateKeys;

  public SMimeStream() {
    Random random = new Random();
    random.nextBytes(buffer);
  }

  /**
   * Signs the buffer in IMPLICIT mode and envelopes the signed encoding for both recipients. It
   * decodes the result with the second recipient's key, then unwraps and verifies the inner signed
   * data.
   */
  public void
    testSMimeSignedAndEncrypted()
    throws Exception
  {
    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(buffer));
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    SMimeEncrypted encrypted;
    SMimeSigned signed;
    OutputStream out = new BufferedOutputStream(os);
    // The Writer thread fills pipeOS while this thread drains pipeIS inside the encryptor; a
    // pipe's buffer is finite, so doing both on one thread could block once it fills.
    OutputStream pipeOS = new PipedOutputStream();
    InputStream pipeIS = new PipedInputStream((PipedOutputStream)pipeOS);

    signed = new SMimeSigned(in, SignedDataStream.IMPLICIT);
    signed.setCertificates(certificates);
    signed.addSigner(signerPrivateKey, new IssuerAndSerialNumber(signerCertificate));
    // The Writer thread must be running before encrypted.writeTo starts reading from the pipe, or
    // the read would wait for data that never comes.
    new Writer(this, signed, pipeOS).start();
    encrypted = new SMimeEncrypted(pipeIS, AlgorithmID.des_CBC, -1);
    encrypted.addRecipient(recipientCertificates[0], AlgorithmID.rsaEncryption);
    encrypted.addRecipient(recipientCertificates[1], AlgorithmID.rsaEncryption);
    encrypted.writeTo(out);
    out.close();
    byte[] signedData = os.toByteArray();

    //-----------sign and encrypt done, now verify and decrypt:
    InputStream istream = new BufferedInputStream(new ByteArrayInputStream(signedData));
    encrypted = new SMimeEncrypted(istream);
    // Uses the key of recipientCertificates[1], the second recipient added above, and passes 1,
    // matching that position.
    encrypted.decryptSymmetricKey(recipientPrivateKeys[1], 1);

    // The decrypted stream is the signed encoding that the Writer produced; it is parsed again as
    // signed data without any intermediate buffer.
    InputStream stream = encrypted.getInputStream();
    signed = new SMimeSigned(stream);
    stream = signed.getInputStream();

    // Reuses the same byte array stream to collect the recovered content; reset drops the
    // encrypted bytes read earlier.
    os.reset();
    out = new BufferedOutputStream(os);
    StreamCopier copier = new StreamCopier(stream, out);
    copier.copyStream();
    out.close();

    // verify runs only after the content stream has been copied to the end, so the whole content
    // has passed through the signed-data stream.
    X509Certificate signerCertificate = signed.verify();

    System.out.println("Signature OK from: " + signerCertificate.getSubjectDN());

    boolean test = CryptoUtils.equalsBlock(buffer, os.toByteArray());

    if (!test)
      throw new RuntimeException("Error: messages are not equal!");
  }

  /**
   * IMPLICIT mode embeds the content in the signed encoding and parses it back with the
   * one-argument constructor. EXPLICIT mode drains the signer's input stream into content
   * before writeTo. The verifier then reads its content from those bytes, with
   * SHA-1 given up front, and decodes the signed encoding afterwards.
   */
  public void
    testSMimeSigned(int mode)
    throws Exception
  {
    SMimeSigned signed;
    byte[] content = null;
    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(buffer));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    OutputStream out = new BufferedOutputStream(os);

    signed = new SMimeSigned(in, mode);
    signed.setCertificates(certificates);
    signed.addSigner(signerPrivateKey, new IssuerAndSerialNumber(signerCertificate));
    // The bytes read here from signed's input stream later feed the EXPLICIT verifier in place of
    // the encoded message.
    if (mode == SignedDataStream.EXPLICIT) {
      ByteArrayOutputStream contentOs = new ByteArrayOutputStream();
      OutputStream contentOut = new BufferedOutputStream(contentOs);
      StreamCopier copier = new StreamCopier(signed.getInputStream(), contentOut);
      copier.copyStream();
      contentOut.close();
      content = contentOs.toByteArray();
    }
    signed.writeTo(out);
    out.close();
    byte[] signedData = os.toByteArray();

    //-----------sign done, now verify:
    InputStream istream = new BufferedInputStream(new ByteArrayInputStream(signedData));
    // In EXPLICIT mode, istream is not read here; it is decoded only after the content has been
    // copied.
    if (mode == SignedDataStream.IMPLICIT)
      signed = new SMimeSigned(istream);
    else
      signed = new SMimeSigned(new BufferedInputStream(
                               new ByteArrayInputStream(content)),
                               new AlgorithmID[] { AlgorithmID.sha1 });
    InputStream stream = signed.getInputStream();

    os.reset();
    out = new BufferedOutputStream(os);
    StreamCopier copier = new StreamCopier(stream, out);
    copier.copyStream();
    out.close();

    // In EXPLICIT mode the signed encoding is decoded after the content stream is exhausted; verify
    // below needs both.
    if (mode == SignedDataStream.EXPLICIT)
      signed.decode(istream);

    X509Certificate signerCertificate = signed.verify();
    System.out.println("Signature OK from: " + signerCertificate.getSubjectDN());

    boolean test = CryptoUtils.equalsBlock(buffer, os.toByteArray());
    if (!test)
      throw new RuntimeException("Error: messages are not equal!");
  }

  /**
   * Envelopes the buffer with DES-CBC for both recipients, passing -1 as key length. It decrypts
   * with the first recipient's key and index 0, the position of recipientCertificates[0] in the
   * addRecipient calls.
   */
  public void
    testSMimeEncrypted()
    throws Exception
  {
    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(buffer));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    OutputStream out = new BufferedOutputStream(os);

    SMimeEncrypted encrypted;
    encrypted = new SMimeEncrypted(in, AlgorithmID.des_CBC, -1);
    encrypted.addRecipient(recipientCertificates[0], AlgorithmID.rsaEncryption);
    encrypted.addRecipient(recipientCertificates[1], AlgorithmID.rsaEncryption);
    encrypted.writeTo(out);
    out.close();
    byte[] encryptedData = os.toByteArray();

    //-----------encryption done, now decrypt:
    InputStream istream = new BufferedInputStream(new ByteArrayInputStream(encryptedData));
    encrypted = new SMimeEncrypted(istream);
    encrypted.decryptSymmetricKey(recipientPrivateKeys[0], 0);

    InputStream stream = encrypted.getInputStream();
    os.reset();
    out = new BufferedOutputStream(os);
    StreamCopier copier = new StreamCopier(stream, out);
    copier.copyStream();
    out.close();

    boolean test = CryptoUtils.equalsBlock(buffer, os.toByteArray());
    if (!test)
      throw new RuntimeException("Error: messages are not equal!");
  }

  /**
   * Runs the tests in a fixed order after loading keys; the first exception is printed and
   * rethrown as a RuntimeException without a message, so later tests are skipped.
   */
  public void start()
  {
    try {
      setupCertificates();
      System.out.println("testing an implicit S/MIME signed message...");
      testSMimeSigned(SignedDataStream.IMPLICIT);
      System.out.println("testing an explicit S/MIME signed message...");
      testSMimeSigned(SignedDataStream.EXPLICIT);
      System.out.println("testing a S/MIME encrypted message...");
      testSMimeEncrypted();
      System.out.println("testing a S/MIME encrypted and signed message...");
      testSMimeSignedAndEncrypted();
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException();
    }
  }

  /**
   * The signer comes from key store entry (0, 1), the recipients from (0, 0) and (0, 2); for the
   * recipients only the first certificate of each chain is kept.
   */
  public void
    setupCertificates()
    throws Exception
  {
    certificates = IaikKeyStore.getCertificateChain(0, 1);
    signerPrivateKey = IaikKeyStore.getPrivateKey(0, 1);
    signerCertificate = certificates[0];

    recipientPrivateKeys = new PrivateKey[2];
    recipientPrivateKeys[0] = IaikKeyStore.getPrivateKey(0, 0);
    recipientPrivateKeys[1] = IaikKeyStore.getPrivateKey(0, 2);
    recipientCertificates = new X509Certificate[2];
    recipientCertificates[0] = IaikKeyStore.getCertificateChain(0, 0)[0];
    recipientCertificates[1] = IaikKeyStore.getCertificateChain(0, 2)[0];
  }

  /**
   * The IAIK provider is registered before any test so the algorithm lookups inside the S/MIME
   * classes can resolve.
   */
  public static void main(String args[])
    throws IOException
  {
    // register the IAIK provider
    IAIK.addAsProvider(true);

    SMimeStream test = new SMimeStream();

    test.start();

    System.out.println("ready...");
    // Blocks until a byte arrives on standard input so the console output stays visible.
    System.in.read();
  }
}
