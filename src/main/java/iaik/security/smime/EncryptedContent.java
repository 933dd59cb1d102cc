/*
 * Builds or reads S/MIME enveloped content. For sending, a constructor without a DataSource,
 * addRecipient and setContent or setText are followed by writeTo. writeTo prepends Content-Type
 * and optional Content-Transfer-Encoding header lines to the content and envelopes it for the
 * collected recipients. For reading, the DataSource constructor wraps the input in SMimeEncrypted.
 * After decryptSymmetricKey, the read methods parse the decrypted stream as a MimeMessage and
 * cache its data handler.
 */
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InitBufferedInputStream;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class EncryptedContent {
  ContentType contentType;
  DataHandler dataHandler;
  MimeMessage mimeMessage;
  String contentTransferEncoding;

  /**
   * Default cipher is triple DES in CBC mode; keyLength stays 0 unless setEncryptionAlgorithm
   * changes both.
   */
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
  int keyLength;
  /**
   * Recipients collected by addRecipient; they are copied into an array on each writeTo, so
   * recipients added after a write only affect later writes.
   */
  Vector recipientInfos;

  SignedContent signedContent;

  /**
   * Set by the DataSource constructor when reading, and replaced by a new instance on every
   * writeTo.
   */
  SMimeEncrypted encrypted;

  public EncryptedContent() {
    contentType = new ContentType("application", SMimeParameters.encryptedContentType, null);
    contentType.setParameter("name", "smime.p7m");

    recipientInfos = new Vector();
  }

  public EncryptedContent(SignedContent signedContent) {
    this();

    setContent(signedContent,
               signedContent.getContentType());
  }

  public EncryptedContent(DataSource dataSource)
      throws IOException {
    this();

    encrypted = new SMimeEncrypted(dataSource.getInputStream());
  }

  /**
   * If RecipientInfo throws NoSuchAlgorithmException the recipient is left out and no error
   * reaches the caller.
   */
  public void addRecipient(X509Certificate recipient, AlgorithmID keyEncryptionAlgorithm) {
    try {
      recipientInfos.addElement(new RecipientInfo(recipient,
                                                  keyEncryptionAlgorithm));
    }
    catch (NoSuchAlgorithmException ex) {
    }
  }

  /**
   * Must succeed before getDataHandler, getContent or getInputStream is called on a parsed
   * message, since those read the decrypted stream.
   */
  public int decryptSymmetricKey(PrivateKey recipientKey, int index)
      throws InvalidKeyException, SMimeException {
    return encrypted.decryptSymmetricKey(recipientKey, index);
  }

  public Object getContent()
      throws MessagingException, IOException {
    return getDataHandler().getContent();
  }

  /**
   * A WriterThread writes the parsed message into the pipe while the caller reads from the
   * returned end. On an instance built for sending, setContent has already set dataHandler,
   * mimeMessage stays null, and this throws "No message to read!". Every failure comes back as an
   * IOException carrying only the message text.
   */
  public InputStream getContentInputStream()
      throws IOException {
    try {
      if (dataHandler == null)
        dataHandler = getDataHandler();
      if (mimeMessage == null)
        throw new IOException("No message to read!");

      PipedOutputStream out = new PipedOutputStream();
      PipedInputStream in = new PipedInputStream(out);

      new WriterThread(mimeMessage, out).start();

      return in;
    }
    catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }

  public String getContentType() {
    return contentType.toString();
  }

  /**
   * Parses the decrypted stream once and caches the result; if a data handler was already set
   * through setContent, that one is returned and encrypted is not touched.
   */
  public DataHandler getDataHandler()
      throws MessagingException {
    if (dataHandler == null) {
      mimeMessage = new MimeMessage(null, encrypted.getInputStream());
      dataHandler = mimeMessage.getDataHandler();
    }
    return dataHandler;
  }

  public AlgorithmID getEncryptionAlgorithm() {
    return encrypted.getEncryptionAlgorithm();
  }

  public InputStream getInputStream()
      throws MessagingException, IOException {
    return getDataHandler().getInputStream();
  }

  public RecipientInfo[] getRecipientInfos() {
    return encrypted.getRecipientInfos();
  }

  /**
   * A MessagingException from the message is rethrown unchecked as InternalErrorException.
   */
  public void setHeaders(Message message) {
    try {
      message.setDisposition("attachment");
      message.setFileName("smime.p7m");
      message.addHeader("Content-Transfer-Encoding", "base64");
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex); //internal error
    }
  }

  public void setSMimeType() {
    contentType.setParameter("smime-type", "enveloped-data");
  }

  public void setText(String text) {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * For SignedContent, the signed content is set to write base64, and its signing mode picks
   * base64 for application/pkcs7-mime, else 7bit for multipart/signed. Other content gets the
   * transfer encoding that MimeUtility chooses for the data source.
   */
  public void setContent(Object content, String type) {
    setDataHandler(new DataHandler(content, type));

    if (content instanceof SignedContent) {
      ((SignedContent)content).base64 = true;
      if (((SignedContent)content).signing)
        contentTransferEncoding = "base64";
      else
        contentTransferEncoding = "7bit";
    }
    else
      contentTransferEncoding = MimeUtility.getEncoding(dataHandler.
          getDataSource());
  }

  public void setDataHandler(DataHandler dataHandler) {
    this.dataHandler = dataHandler;
  }

  public void setContent(Multipart part) {
    setDataHandler(new DataHandler(part, part.getContentType()));
  }

  public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm, int keyLength) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keyLength = keyLength;
  }

  /**
   * Needs a data handler set first. For text content the header block is "Content-Type:
   * text/plain", CR LF, "Content-Transfer-Encoding: 7bit", CR LF, then an empty CR LF line.
   */
  public void writeTo(OutputStream out)
      throws MessagingException, IOException {
    String contentType = "Content-Type: " + dataHandler.getContentType();
    String contentTransferEncoding = null;

    // An SMimeMultipart updates its part headers here before its content is streamed into the
    // envelope.
    if (dataHandler.getContentType().startsWith("multipart")) {
      Object o = dataHandler.getContent();
      if (o instanceof SMimeMultipart)
        ((SMimeMultipart)o).updateHeaders();
    }

    if (this.contentTransferEncoding != null)
      contentTransferEncoding =
          "Content-Transfer-Encoding: " + this.contentTransferEncoding;

    final byte[] crlf = {
        0x0d, 0x0a};
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    buffer.write(contentType.getBytes());
    buffer.write(crlf);

    if (contentTransferEncoding != null) {
      buffer.write(contentTransferEncoding.getBytes());
      buffer.write(crlf);
    }
    buffer.write(crlf);

    InputStream in = dataHandler.getInputStream();
    // The header block and the content stream are handed together to InitBufferedInputStream, and
    // that stream is what gets enveloped.
    InitBufferedInputStream is = new InitBufferedInputStream(in,
        buffer.toByteArray());
    try {
      encrypted = new SMimeEncrypted(is, encryptionAlgorithm, keyLength);
      RecipientInfo[] recipients = new RecipientInfo[recipientInfos.size()];
      recipientInfos.copyInto(recipients);
      encrypted.setRecipientInfos(recipients);
      encrypted.writeTo(out);
    }
    catch (Exception ex) {
      throw new MessagingException(ex.toString());
    }
    finally {
      is.close();
    }
  }

}
