/*
 * Stand-in for the toolkit's SMTP mailer: writes the header lines and the text, and hands the
 * mail to JavaMail's SMTP transport. The port comes from the setting mail.smtp.port (25 when
 * unset).
 */
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpMailer {
  String host;
  String from;
  String fromAddress;
  String text = "";
  Vector<String> to = new Vector<>();
  Vector<String> cc = new Vector<>();
  Vector<String> recipients = new Vector<>();
  private Vector<String> fields = new Vector<>();

  public SmtpMailer(String host) {
    this.host = host;
  }

  /** "name <address>"; without a name, the local part of the address is the name. */
  static String entry(String name, String address) {
    return (name != null ? name : address.replaceAll("@.*", "")) + " <" + address + ">";
  }

  public void setFrom(String name, String address) {
    from = entry(name, address);
    fromAddress = address;
  }

  public void addTo(String name, String address) {
    to.addElement(entry(name, address));
    recipients.addElement(address);
  }

  public void addCc(String name, String address) {
    cc.addElement(entry(name, address));
    recipients.addElement(address);
  }

  public void addBcc(String name, String address) {
    recipients.addElement(address);
  }

  public void setText(String text) {
    this.text = text;
  }

  /** A whole header line, written among the headers of the mail sent. */
  public void addAdditionalField(String field) {
    fields.addElement(field);
  }

  public void writeHeaders(PrintWriter writer) {
    writer.println("From: " + from);
    if (!to.isEmpty())
      writer.println("To: " + String.join(", ", to));
    if (!cc.isEmpty())
      writer.println("Cc: " + String.join(", ", cc));
  }

  public void writeBody(PrintWriter writer) {
    writer.println();
    writer.println(text);
  }

  public boolean sendMail() throws SmtpException {
    StringWriter mail = new StringWriter();
    PrintWriter writer = new PrintWriter(mail);
    writeHeaders(writer);
    for (String field : fields)
      writer.println(field);
    writeBody(writer);
    writer.flush();

    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
    props.put("mail.smtp.from", fromAddress);
    Session session = Session.getInstance(props);
    try {
      MimeMessage message = new MimeMessage(session,
          new ByteArrayInputStream(mail.toString().getBytes("ISO-8859-1")));
      Address[] addresses = new Address[recipients.size()];
      for (int i = 0; i < addresses.length; i++)
        addresses[i] = new InternetAddress(recipients.elementAt(i));
      Transport transport = session.getTransport("smtp");
      transport.connect();
      try {
        transport.sendMessage(message, addresses);
      }
      finally {
        transport.close();
      }
      return true;
    }
    catch (MessagingException | java.io.UnsupportedEncodingException ex) {
      throw new SmtpException("Unable to send the mail: " + ex);
    }
  }

  public String toString() {
    StringWriter headers = new StringWriter();
    writeHeaders(new PrintWriter(headers, true));
    return "SMTP host: " + host + "\n" + headers;
  }
}
