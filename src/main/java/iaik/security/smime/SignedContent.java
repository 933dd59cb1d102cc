package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.utils.Base64InputStream;
import iaik.utils.Base64OutputStream;
import iaik.utils.InitBufferedInputStream;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/** 
 * This class holds the message contents of a signed S/MIME message. This message
 * contents can be accessed in two ways, either as message input stream 
 * (method getInputStream) or as data handler (method getDataHandler). 
 * The method getDataHandler parses the signed data of the S/MIME message and returns
 * a corresponding data handler object according to the mime type specified in the S/MIME
 * header. After parsing, the signature can be verified with the method verify.
 * <p>
 * To create a new S/MIME signed message, the method setContent is used to set some 
 * content and the mime type. The method setSigner is used to set the signers private
 * key and certificate.
 * <p>
 * To write the signed content to an output stream, for example the output stream 
 * corresponding to a MIME message body part, use the method writeTo.
 * <p> 
 * If you want to create a MIME message with the signed content as message body,
 * simply create a new MIME message and call the method setContent with the
 * signed content as argument. The method setHeaders sets the S/MIME specific
 * headers of the message.
 * <pre>
 * MimeMessage message = new MimeMessage((Session) null);
 * // set contents and sign it
 * SignedContent signedContent = new SignedContent(true);
 * signedContent.setText("Hello world");
 * signedContent.setCertificates(certificates);
 * signedContent.setSigner(signer, cert);
 * message.setContent(signedContent, signedContent.getContentType());
 * signedContent.setHeaders(message);
 * // set headers like From:, To:, ...
 * message.setSubject("test");
 * // send the message
 * Transport.send(message);
 * </pre>
 * @see SMimeMessage
 */ 
public class SignedContent extends MimeMultipart {

  /**
   * The basic MIME message.
   */  
  MimeMessage message;

  /**
   * If true, debug mode is switched on.
   */  
  private static final boolean DEBUG = false;
    
  /**
   * Signature mode: only certificates.
   * @see javax.mail.internet.ContentType
   */  
  public static final String CERTS_ONLY = "certs-only";

  /**
   * Signature mode: certificates and data.
   * @see javax.mail.internet.ContentType
   */  
  public static final String SIGNED_DATA = "signed-data";

  /**
   * mode: certificates only or certificates and data
   */  
  String smimeType;  
    
  /**
   * If true, the resulting signed data will be written in BASE64 encoding.
   */
  boolean base64 = false;

  /**
   * If true, signing mode, else decoding mode
   */  
  boolean signing;
    
  /**
   * Signing mode: certificate revocation list to add to signed data.
   */  
  X509CRL[] crls;

  /**
   * Signing mode: certificates to add to signed data.
   */  
  X509Certificate[] certificates;

  /**
   * Signing mode: mesage content to sign.
   */  
  DataHandler dataHandler;

  /**
   * If the contents are signed, this is the SMimeSigned object holding
   * the SignedData object.
   */  
  SMimeSigned smimeSigned;

  /**
   * Writes the signed content to the output stream specified.
   *
   * @param out    the output stream to write the content to.
   * @exception MessagingException if the content cannot be prepared for writing.
   * @exception IOException        if an I/O error occurs.
   */  
  public void writeTo(OutputStream out) throws MessagingException, IOException {
    if (signing) {
      if (smimeType.equals(CERTS_ONLY)) {
        if (certificates == null)
          throw new IOException("No certificates are specified for certs-only message!");
        this.smimeSigned = new SMimeSigned((InputStream)null, SignedDataStream.IMPLICIT);    
        this.smimeSigned.setCertificates(this.certificates);
      }
      else {

        // read the header values to avoid large memory consumption
        String contentType = new StringBuffer("Content-type: ")
            .append(this.dataHandler.getContentType()).toString();
        String transferEncoding = null;

        if (this.dataHandler.getContentType().startsWith("multipart")) {
          Object content = this.dataHandler.getContent();
          if (content instanceof SMimeMultipart)
            ((SMimeMultipart)content).updateHeaders();
          else
            throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
        }
        else {
          DataSource source = this.dataHandler.getDataSource();
          transferEncoding = new StringBuffer("Content-Transfer-Encoding: ")
              .append(MimeUtility.getEncoding(source)).toString();
        }
        byte[] crlf = new byte[] { '\r', '\n' };
        // write message headers
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(contentType.getBytes());
        bos.write(crlf);
        if (transferEncoding != null) {
          bos.write(transferEncoding.getBytes());
          bos.write(crlf);
        }
        bos.write(crlf);
        InputStream dataStream = new InitBufferedInputStream(this.dataHandler.getInputStream(),
                                                             bos.toByteArray());
        this.smimeSigned.setInputStream(dataStream);
      }
      if (this.base64)
        this.smimeSigned.writeTo(new Base64OutputStream(out));
      else
        this.smimeSigned.writeTo(out);
    }
    else {
      // update headers of multipart 
      this.updateHeaders();
      super.writeTo(out);
    }
  }

  /** 
   * Verify this signed content.
   *
   * @param key  the decoded public key of the signer if this object is in signing mode, or if this object is
   *                       in decoding mode and the certificates of the signers are included into the message,
   *                       you can pass null to this method.
   * @exception SignatureException      if a signature verification error occurs.
   * @see       #setSigner
   * @see       #setContent
   */  
  public void verify(PublicKey key) throws SignatureException {
    if (smimeType.equals(CERTS_ONLY))
      throw new SignatureException("S/MIME message contains only certificates!");
    this.smimeSigned.verify(key);
  }

  /** 
   * Verify this signed content and return the certificate of the signer.
   * The certificates of the signers <b>must</b> be included into the S/MIME message.
   *
   * @return     The certificate of the signer.
   * @exception SignatureException      if a signature verification error occurs.
   * @see        #setSigner
   * @see        #setContent
   */  
  public X509Certificate verify() throws SignatureException {
    if (smimeType.equals(CERTS_ONLY))
      throw new SignatureException("S/MIME message contains only certificates!");
    return this.smimeSigned.verify();
  }

  /**
   * Sets the private key and the certificate of the signer. In multipart/signed
   * mode, the data part and the signature part are added as body parts.
   *
   * @param key          the private key of the signer.
   * @param certificate  the certificate of the signer.
   * @exception SignatureException  if the signer cannot be set.
   * @exception InvalidKeyException if the key is invalid.
   */
  public void setSigner(RSAPrivateKey key, X509Certificate certificate)
      throws SignatureException, InvalidKeyException {
    try {
      if (this.signing) {
        this.smimeSigned = new SMimeSigned((InputStream)null, SignedDataStream.IMPLICIT);
      }
      else {
        this.smimeSigned = new SMimeSigned((InputStream)null, SignedDataStream.EXPLICIT);
        // the signature part
        MimeBodyPart signaturePart = new MimeBodyPart();
        ContentType signatureType = new ContentType(SMimeParameters.signatureContentType);
        signatureType.setParameter("name", "smime.p7s");
        signaturePart.setDisposition("attachment");
        signaturePart.setFileName("smime.p7s");
        signaturePart.setContent(this.smimeSigned, signatureType.toString());
        // the data part
        SMimeBodyPart dataPart = new SMimeBodyPart(this.dataHandler, this.smimeSigned);
        this.smimeSigned.bodyPart = dataPart;
        this.addBodyPart(dataPart, 0);
        this.addBodyPart(signaturePart, 1);
      }
      this.smimeSigned.setCertificates(this.certificates);
      this.smimeSigned.setCRLs(this.crls);
      this.smimeSigned.addSigner(key, new IssuerAndSerialNumber(certificate));
    }
    catch (NoSuchAlgorithmException ex) {
      throw new SignatureException(ex.toString());
    }
    catch (IOException ex) {
      throw new SignatureException(ex.toString());
    }
    catch (MessagingException ex) {
      throw new SignatureException(ex.toString());
    }
  }

  /** This method will set some predefined headers for this signed content
   * if this class is in signing mode:
   * <ul>
   * <li>Content-Disposition: attachment
   * <li>file name smime.p7c for certs-only messages, else smime.p7m
   * </ul>
   * In decoding mode, this method does nothing.
   *
   * @param message   mail message to change headers.
   * @see             javax.mail.Message
   */  
  public void setHeaders(Message message) {
    try {
      if (!this.signing)
        return;
      message.setDisposition("attachment");
      if (this.smimeType.equals(CERTS_ONLY))
        message.setFileName("smime.p7c");
      else
        message.setFileName("smime.p7m");
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Set the text to sign in unencrypted from.
   *
   * @param text the text to be signed.
   */
  public void setText(String text) {
    this.setDataHandler(new DataHandler(text, "text/plain"));
  }
  
  /**
   * Sets the content to be signed.
   *
   * @param dataHandler  the data handler holding the content to be signed.
   * @see   DataHandler
   */  
  public void setDataHandler(DataHandler dataHandler) {
    this.dataHandler = dataHandler;
  }

  /**
   * Sets the content to be signed.
   *
   * @param content       the content to be signed.
   * @see   Multipart
   */  
  public void setContent(Multipart content) {
    this.setDataHandler(new DataHandler(content, content.getContentType()));
  }

  /**
   * Sets the content to be signed.
   *
   * @param object        the content to be signed
   * @param mimeType      the mime type of the content.
   * @see   Object
   */  
  public void setContent(Object object, String mimeType) {
    this.setDataHandler(new DataHandler(object, mimeType));
  }

  /**
   * Sets the certificates to be added to the signed data.
   *
   * @param certificates    the certificates of the signers.
   */
  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }
  
  /**
   * Sets the Certificate Revocation List (CRL) to be added to the signed data.
   *
   * @param crls            the Certificate Revocation Lists (CRLs).
   */
  public void setCertificates(X509CRL[] crls) {
    this.crls = crls;
  }
  
  /**
   * Returns the signer info containing the signature of this signed data.
   *
   * @return the signer info of the signed data
   */
  public SignerInfo[] getSignerInfos() {
    return this.smimeSigned.getSignerInfos();
  }

  /**
   * Returns the S/MIME type of this signed data: either CERTS_ONLY for
   * signature mode: only certificates, or SIGNED_DATA for certificates and 
   * data signed.
   * 
   * @return the mime message type 
   */
  public String getSMimeType() {
    return this.smimeType;
  }
  
  /**
   * Returns an InputStream to read the contents.
   *
   * @return an InputStream to read the contents.
   * @exception MessagingException thrown by this method.
   * @exception IOException thrown by this method.
   * @see #getDataHandler()
   * @see #verify()
   * @see #verify(PublicKey)
   */  
  public InputStream getInputStream()   
				  throws MessagingException, IOException {
    return getDataHandler().getInputStream();
  }

  /**
   * Returns the DataHandler. The signer information will be decoded but not
   * verified yet.
   *
   * @return the DataHandler for the content. 
   * @exception MessagingException thrown by this method.
   * @see    #verify()
   */  
  public DataHandler getDataHandler() throws MessagingException {
    if (this.dataHandler == null) {
      MimeMessage msg = new MimeMessage(null, this.smimeSigned.getInputStream());
      this.dataHandler = msg.getDataHandler();
    }
    return dataHandler; 
  }

  /**
   * Returns an InputStream to read the parsed MIME message, which is written
   * to the stream by a separate thread.
   *
   * @return an InputStream to read the contents.
   * @exception IOException thrown by this method.
   * @see #getDataHandler()
   * @see #verify()
   */  
  public InputStream getContentInputStream() 
	  throws IOException {
    
    try {
      if (this.dataHandler == null)
        this.dataHandler = getDataHandler();

      if (this.message == null)
          throw new IOException("No message to read!");
      
      PipedOutputStream out = new PipedOutputStream();
      PipedInputStream in = new PipedInputStream(out);
      new WriterThread(this.message, out).start();
      return in;
    }
    catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Return an Object representing the content, as returned by the
   * data handler of this signed content. For example, for text/plain 
   * content, a String object is returned.
   *
   * @return  an object representing the content data.
   * @exception MessagingException thrown by this method.
   * @see       javax.activation.DataHandler
   * @see #getDataHandler()
   * @see #verify()
   * @see #verify(PublicKey)
   */  
  public Object getContent() 
                  throws MessagingException, IOException {
    return getDataHandler().getContent();
  }

  /**
   * Returns the certificates included in this S/MIME message.
   *
   * @return the X.509 certificates included in this S/MIME message.
   * @see    X509Certificate
   */
  public X509Certificate[] getCertificates() {
    return this.smimeSigned.getCertificates();
  }


  /**
   * Returns the certificate revocation lists included in this S/MIME message.
   *
   * @return the X.509 certificate revocation lists included in this S/MIME message.
   * @see    X509CRL
   */
  public X509CRL[] getCRLs() {
    return this.smimeSigned.getCRLs();
  }


  /** Creates a new SignedContent object to sign MIME message content.
   * @param signing    If true, the content is signed as application/pkcs7-mime, 
   *                   else as multipart/signed.
   */
  public SignedContent(boolean signing) {
    this(signing, null);
  }


  /** creates a new SignedContent instance and sets its mime type.
   * @param signing    If true, the content is signed as application/pkcs7-mime, 
   *                   else as multipart/signed.
   * @param smimeType  the mime type to set: CERTS_ONLY or SIGNED_DATA, or null
   *                   for default.
   */
  public SignedContent(boolean signing, String smimeType) {
    super("signed");
    this.signing = signing;
    this.smimeType = SIGNED_DATA;
    if (signing) {
      ContentType contentType = new ContentType("application", SMimeParameters.encryptedContentType, null);
      contentType.setParameter("name", "smime.p7m");
      if (smimeType != null) {
        this.smimeType = smimeType.trim();
        if (this.smimeType.length() > 0) {
          contentType.setParameter("smime-type", this.smimeType);
          if (this.smimeType.equals(CERTS_ONLY))
            contentType.setParameter("name", "smime.p7c");
        }
      }    
      // replace the content type in superclass
      this.contentType = contentType.toString();
    }
    else {
      try {
        // parse the given contentType
        ContentType contentType = new ContentType(this.contentType);
        contentType.setParameter("protocol", SMimeParameters.signatureContentType);
        contentType.setParameter("micalg", "SHA-1");
        // replace the content type in superclass
        this.contentType = contentType.toString();
      }
      catch (ParseException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }


  /**
   * Creates a new SignedContent object from a data source. With this
   * constrcutor you can parse an input stream, for example, and decode
   * the encoded contents.
   *
   * @param source     The DataSource to be used for the  content.
   * @exception IOException if the content cannot be read or has an unknown type.
   * @see javax.activation.DataSource
   */
  public SignedContent(DataSource source) throws IOException {
    try {
      // parse the given contentType
      ContentType contentType = new ContentType(source.getContentType());
      // replace the content type in superclass
      this.contentType = contentType.toString();
      this.smimeType = contentType.getParameter("smime-type");
      if (this.smimeType == null)
          // default is signed-data
          this.smimeType = SIGNED_DATA;
      if (contentType.match("multipart/signed")) {
        // get the boundary string
        String boundaryString = contentType.getParameter("boundary");
        String micalg = contentType.getParameter("micalg");
        AlgorithmID mic = null;
        if (micalg == null)
          throw new IOException("No MIC algorithm specified!");
        if (micalg.equalsIgnoreCase("SHA") ||
            micalg.equalsIgnoreCase("SHA-1") || 
            micalg.equalsIgnoreCase("SHA1") ||
            micalg.equalsIgnoreCase("RSA-SHA1")) {
          mic = AlgorithmID.sha1;
        }
        else if (micalg.equalsIgnoreCase("MD5") ||
                 micalg.equalsIgnoreCase("RSA-MD5")) {
          mic = AlgorithmID.md5;
        }
        else 
          throw new IOException("Unknown MIC algorithm: " + micalg);
        LineInputStream lis = new LineInputStream(source.getInputStream());
        // skip preamble
        BoundaryUtil.skipToNextBoundary(lis, boundaryString);
        InputStream dataStream = new BoundaryInputStream(lis, boundaryString);
        this.smimeSigned = new SMimeSigned(dataStream,
                                           new AlgorithmID[] { mic });

        MimeMessage msg = new MimeMessage(null, this.smimeSigned.getInputStream());
        this.message = msg;
        this.dataHandler = msg.getDataHandler();
        
        String header;
        // read content encoding; the signature part is base64 encoded unless declared binary
        this.base64 = false;
        boolean initBase64 = true;
        while ((header = lis.readLine()).length() > 0) {
          header = header.toLowerCase();
          int index = header.indexOf("content-transfer-encoding");
          if (index != -1) {
            if (header.indexOf("binary") != -1)
              initBase64 = false;
          }
        }
        if (initBase64)
          smimeSigned.decode(new Base64InputStream(lis));
        else
          smimeSigned.decode(lis);
      }
      else if (contentType.match("application/x-pkcs7-mime") || contentType.match("application/pkcs7-mime")) {
        this.smimeSigned = new SMimeSigned(source.getInputStream());
        if (smimeType.equals(CERTS_ONLY))
          dataHandler = null;
        else {
          MimeMessage msg = new MimeMessage(null, this.smimeSigned.getInputStream());
          this.message = msg;
          this.dataHandler = msg.getDataHandler();
        }
        this.base64 = true;
      }
      else 
        throw new IOException("Unknown mime type: " + this.contentType);
    }
    catch (MessagingException ex) {
      throw new IOException("Error reading message content.");
    }
  }
}
