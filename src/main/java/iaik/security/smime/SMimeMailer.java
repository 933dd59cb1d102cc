package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.random.SecRandom;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class SMimeMailer extends SmtpMailer {

    public static final int ENCRYPTED = 1;

    public static final int SIGNED = 2;

    public static final int SIGNED_AND_ENCRYPTED = 3;

    /**
     * the S/MIME mail type
     */
    int mode;

    SecureRandom random;

    AlgorithmID encryptionAlgorithm;

    /**
     * recipient infos for encrypting the symmetric key
     */
    Vector recipients;

    /**
     * additional fields in the mail header
     */
    Vector additionalFields = new Vector();

    int keySize;

  /**
   * Returns a String representation of the mail message.
   *
   * @return a String representation of the mail message.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("S/MIME EMail type: ");

    switch (mode) {
        case ENCRYPTED: buf.append("ENCRYPTED\n");
                        break;
        case SIGNED: buf.append("SIGNED\n");
                        break;
        case SIGNED_AND_ENCRYPTED: buf.append("SIGNED_AND_ENCRYPTED\n");
                        break;
        default:
                        buf.append("undefined\n");
                        break;
      }

    buf.append("Content encryption algorithm: ");
    buf.append((encryptionAlgorithm == null ? "undefined" : encryptionAlgorithm.getName())+"\n");
    buf.append("Key length [bits]: " + keySize + "\n\n");

    buf.append(super.toString());

    return buf.toString();
  }

  /**
   * Set the random number generator.
   * Default SecRandom.getDefault()
   *
   * @param random
   *               the SecureRandom.
   */
  public void setSecureRandom(SecureRandom random) {
    this.random = random;
  }


  public void setFrom(String name, String emailAddress,
                      X509Certificate certificate, AlgorithmID encryptionAlgorithm) {
    super.setFrom(name, emailAddress);
    try {
    recipients.addElement
      (new RecipientInfo(certificate, encryptionAlgorithm));
    }
    catch (NoSuchAlgorithmException nsa) {/* recipient info is not added */}
  }


  /**
   * Set the AlgorithmID for the symmetric encryption algorithm,
   * which is used for encryption of the content.
   */
  public void setEncryption (AlgorithmID encryptionAlgorithm, int keySize) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keySize = keySize;
  }


  /**
   * Send the mail, which has been prepared already.
   *
   * @return if mail could be sent successfully
   */
  public boolean sendMail() throws SmtpException {

    try {
    if (mode == ENCRYPTED) {
      // write headers in buffer
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(baos, true);
      writeHeaders (writer);
      for (int i = 0; i < additionalFields.size(); i++) {
        writer.println((String)additionalFields.elementAt(i));
      }
      writeBody (writer);
      // S/MIME mail encryption

      SMimeEncrypted smimeEncrypted =
        new SMimeEncrypted (baos.toByteArray(), encryptionAlgorithm, keySize);
      RecipientInfo[] recInfos =  new RecipientInfo [recipients.size()];
      recipients.copyInto(recInfos);
      smimeEncrypted.setRecipientInfos(recInfos);

      if (random==null)
        random = SecRandom.getDefault();

      // add Base64 encoded body to mail
      byte[] encdata = Util.Base64Encode(smimeEncrypted.toByteArray());
      super.setText(new String(encdata));
      // add new headers for encrypted data
      // random 80-bit number for message ID
      byte[] msgID = new byte[10];
      random.nextBytes (msgID);
      String msgIDstr = Util.toString (msgID);

      super.addAdditionalField("Message-ID: <" + msgIDstr + ">");
      super.addAdditionalField("MIME-Version: 1.0");
      super.addAdditionalField("Content-Type: application/x-pkcs7-mime;");
      super.addAdditionalField("\tname=\"smime.p7m\"");
      super.addAdditionalField("Content-Transfer-Encoding: base64");
      super.addAdditionalField("Content-Disposition: attachment;");
      super.addAdditionalField("\tfilename=\"smime.p7m\"");

      return super.sendMail();
    }
    else {
      throw new SmtpException
        ("At this time only SMIME_ENCRYPTED is implemented.");
    }
    }
    catch (NoSuchAlgorithmException nsa) {
      throw new SmtpException ("Encryption Error: " + nsa.getMessage());
    }
    catch (SMimeException smime) {
      throw new SmtpException ("Encryption Error: " + smime.getMessage());
    }
  } // sendMail


  /**
   * Add an address to the To: field and a corresponding public-key
   * certificate for encryption.
   * @param name the name describing the TO: entry.
   * If <CODE>null</CODE> then the local part of the E-mail address is
   * used as a name.
   * @param address the email-address of the recipient.
   * @param cert the certificate the content shall be encrypted with
   * @param encryptionAlgorithm AlgorithmID, the algorithm content shall be
   *           encrypted with.
   */
  public void addTo (String name, String address, X509Certificate cert,
                     AlgorithmID encryptionAlgorithm) {
    super.addTo(name, address);
    try {
    recipients.addElement
      (new RecipientInfo(cert, encryptionAlgorithm));
    }
    catch (NoSuchAlgorithmException nsa) {/* recipient info is not added */}
  }


  /**
   * Add the given date to Date field in the header.
   */
  public void addDate (Date date) {
    StringBuffer buf = new StringBuffer();
    buf.append("Date: ");
    DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
    buf.append(df.format(date));

    // offset of the local time zone at this date as +hhmm or -hhmm
    int offsetMillis = df.getTimeZone().getOffset(date.getTime());
    buf.append(offsetMillis < 0 ? " -" : " +");

    int offsetMinutes = Math.abs(offsetMillis) / 60000;
    int offset = (offsetMinutes / 60) * 100 + offsetMinutes % 60;
    String offsetStr = String.valueOf(offset);
    for (int i=offsetStr.length(); i<4; i++)
      buf.append("0");
    buf.append(offsetStr);
    addAdditionalField(buf.toString());
  }


  /**
   * Add the current date to Date field in the header.
   */
  public void addDate () {
    addDate(new Date());
  }

  /**
   * Add an address to the CC: field and a corresponding public-key
   * certificate for encryption.
   * @param name the name describing the CC: entry.
   * If <CODE>null</CODE> then the local part of the E-mail address is
   * used as a name.
   * @param address the email-address of the recipient.
   * @param cert the certificate the content shall be encrypted with
   * @param encryptionAlgorithm AlgorithmID, the algorithm content shall be
   *           encrypted with.
   */
  public void addCc (String name, String address, X509Certificate cert,
                     AlgorithmID encryptionAlgorithm) {
    super.addCc (name, address);
    try {
      recipients.addElement
        (new RecipientInfo(cert, encryptionAlgorithm));
    }
    catch (NoSuchAlgorithmException nsa) {/* recipient info is not added */}
  }


  /**
   * Add an address to the BCC: field and a corresponding public-key
   * certificate for encryption.
   * @param name the name describing the BCC: entry.
   * If <CODE>null</CODE> then the local part of the E-mail address is
   * used as a name.
   * @param address the email-address of the recipient.
   * @param cert the certificate the content shall be encrypted with
   * @param encryptionAlgorithm AlgorithmID, the algorithm content shall be
   *           encrypted with.
   */
  public void addBcc (String name, String address, X509Certificate cert,
                     AlgorithmID encryptionAlgorithm) {
    super.addBcc (name, address);
    try {
      recipients.addElement
        (new RecipientInfo(cert, encryptionAlgorithm));
    }
    catch (NoSuchAlgorithmException nsa) {/* recipient info is not added */}
  }

  /**
   * Add an additional field to the header. The field must be given
   * as a whole line, e.g.
   * <PRE>
   * String field = "User-Agent: S/MIME extension to JavaMail API";
   * mailer.addAdditionalField(field);
   * </PRE>
   */
   public void addAdditionalField(String header) {
    additionalFields.addElement(header);
  }


  /**
   * Creates a mailer for the given SMTP host and S/MIME mail type.
   */
  public SMimeMailer (String host, int mode) {
    super(host);
    this.mode = mode;
    recipients = new Vector();
  }

} // class SMimeMailer
