/*
 * Sends mail through SMimeMailer to a GreenMail SMTP server started on a free localhost port
 * before each test and stopped after it. The port is passed through the system property
 * mail.smtp.port, which the mailer reads. The encrypted test checks that the sender and both
 * recipients can each decrypt the delivered message and that its inner headers and date are well
 * formed; the signed test expects SmtpException and no delivery.
 */
package iaik.security.smime;

import static iaik.security.smime.TestKeys.chains;
import static iaik.security.smime.TestKeys.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.SmtpException;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SMimeMailer sends to an SMTP server on localhost, at the port of the setting mail.smtp.port. */
public class SMimeMailerTest {

  GreenMail server;

  @BeforeClass
  public static void loadKeys() throws Exception {
    TestKeys.load();
  }

  @Before
  public void startServer() throws Exception {
    int port;
    // Port 0 lets the system choose a free port; the socket is closed again so GreenMail can bind
    // that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    System.setProperty("mail.smtp.port", String.valueOf(port));
    server = new GreenMail(new ServerSetup(port, "localhost", "smtp"));
    server.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void encryptedMailArrivesAndDecryptsForEachRecipient() throws Exception {
    SMimeMailer mailer = new SMimeMailer("localhost", SMimeMailer.ENCRYPTED);
    mailer.setEncryption(AlgorithmID.rc2_CBC, 128);
    mailer.setFrom("Sender", "sender@example.org", chains[1][0], AlgorithmID.rsaEncryption);
    mailer.addTo("Receiver", "to@example.org", chains[0][0], AlgorithmID.rsaEncryption);
    mailer.addCc(null, "cc@example.org", chains[2][0], AlgorithmID.rsaEncryption);
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      mailer.addDate();
    } finally {
      Locale.setDefault(locale);
    }
    mailer.setText("Secret text");
    assertTrue(mailer.sendMail());

    MimeMessage[] received = server.getReceivedMessages();
    // GreenMail keeps one copy per recipient address, here the To and the Cc address.
    assertEquals(2, received.length);
    // Recipient infos come in the order sender (entry 1), To (entry 0), Cc (entry 2); i is that
    // index, and each pass reparses received[0] because decrypting consumes the stream.
    int[] keyOfRecipient = { 1, 0, 2 };
    for (int i = 0; i < keyOfRecipient.length; i++) {
      SMimeEncrypted encrypted = new SMimeEncrypted(received[0].getInputStream());
      assertEquals(128, encrypted.decryptSymmetricKey(keys[keyOfRecipient[i]], i));
      String inner = new String(encrypted.getInputStream().readAllBytes(),
          StandardCharsets.ISO_8859_1);
      assertTrue(inner, inner.contains("To: Receiver <to@example.org>"));
      // The Cc recipient was added without a name, and the header shows "cc" in its place.
      assertTrue(inner, inner.contains("Cc: cc <cc@example.org>"));
      // The regular expression keeps only the Date header value; parse throws if it is not in RFC
      // 1123 form.
      DateTimeFormatter.RFC_1123_DATE_TIME.parse(inner.replaceAll("(?s).*\nDate: ([^\r\n]*).*", "$1"));
      assertTrue(inner, inner.contains("Secret text"));
    }
  }

  @Test
  public void signedModeIsRefused() throws Exception {
    SMimeMailer mailer = new SMimeMailer("localhost", SMimeMailer.SIGNED);
    mailer.setFrom("Sender", "sender@example.org", chains[1][0], AlgorithmID.rsaEncryption);
    mailer.setText("Signed text");
    try {
      mailer.sendMail();
      fail("signed mail sent");
    } catch (SmtpException ex) {
      assertEquals(0, server.getReceivedMessages().length);
    }
  }
}
