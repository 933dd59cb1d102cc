/*
 * Gives the test classes shared key material and message helpers: load registers the IAIK
 * provider, creates the key store file in the working directory when it is absent, and fills
 * chains and keys so that index i is key store entry i (1024, 1536 and 2048 bits). Each test class
 * calls load from @BeforeClass, so repeated calls refill the same arrays. write and parse use one
 * session with empty properties, turning a message into bytes and back.
 */
package iaik.security.smime;

import demo.keystore.IaikKeyStore;
import demo.keystore.KeyStoreConstants;
import demo.keystore.SetupKeyStore;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.PrivateKey;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/** The demo key store's three entries, and MIME messages written to bytes and parsed back. */
class TestKeys {
  static X509Certificate[][] chains = new X509Certificate[3][];
  static PrivateKey[] keys = new PrivateKey[3];
  static Session session = Session.getInstance(new Properties());

  static void load() throws Exception {
    IAIK.addAsProvider(true);
    // An existing file is reused, so the keys stay the same across runs until the file is deleted.
    if (!new File(KeyStoreConstants.KS_FILENAME).exists())
      SetupKeyStore.start();
    for (int i = 0; i < 3; i++) {
      chains[i] = IaikKeyStore.getCertificateChain(0, i);
      keys[i] = IaikKeyStore.getPrivateKey(0, i);
    }
  }

  static byte[] write(MimeMessage message) throws Exception {
    // saveChanges updates the message headers, such as Content-Type and MIME-Version, before the
    // bytes are written.
    message.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    message.writeTo(out);
    return out.toByteArray();
  }

  static MimeMessage parse(byte[] raw) throws Exception {
    return new MimeMessage(session, new ByteArrayInputStream(raw));
  }
}
