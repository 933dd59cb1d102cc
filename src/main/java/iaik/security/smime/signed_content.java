package iaik.security.smime;

import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/** 
 * Data content handler for the multipart/signed content type
 * for use with the JavaBeans Activation Framework (JAF). This 
 * data content handler converts the Java object representing a 
 * signed content to a stream of bytes ready for encoding, and
 * parses a data source into a SignedContent object.
 * @see javax.activation.ActivationDataFlavor 
 * @see javax.activation.DataSource
 */
public class signed_content implements DataContentHandler {
 
  /**
   * An ActivationDataFlavor for mime types.
   * @see javax.activation.ActivationDataFlavor
   */  
  private ActivationDataFlavor flavor = new ActivationDataFlavor(
          String.class, "multipart/signed", "Multipart");


  /**
   * Writes the content in binary format to the output stream specified.
   * @param obj           The object to be written.
   * @param mimeType      The mime type to use.
   * @param os            The output stream to write the content to.
   * @exception IOException if an I/O related error occurs.
   * @exception IOException if the object is of an unsupported type.
   */
  public void writeTo(Object obj, String mimeType, OutputStream os) 
	      throws IOException {
	  if (obj instanceof SMimeSigned) {
      SMimeSigned item = (SMimeSigned)obj; 
      try {
  		  item.writeTo(os);
      }
      catch (Exception ex) {
        throw new IOException(ex.toString());
      }
    }
    else if (obj instanceof SignedContent) {
      SignedContent item = (SignedContent)obj; 
      try {
  		  item.writeTo(os);
      }
      catch (MessagingException ex) {
  		  throw new IOException(ex.toString());
      }
    }
    else if (obj instanceof EncryptedContent) {
      EncryptedContent item = (EncryptedContent)obj; 
      try {
  		  item.writeTo(os);
      }
      catch (MessagingException ex) {
  		  throw new IOException(ex.toString());
      }
    }
    else if (obj instanceof SignedData) {
      try {
        SignedData signedData = (SignedData)obj;
        ContentInfo ci = new ContentInfo(signedData);
        DerCoder.encodeTo(ci.toASN1Object(), os);
      }
      catch (Exception ex) {
        throw new IOException(ex.toString());
      }
    }
    else
      throw new IOException("Cannot write this object. It has to be an instance of "
              + "iaik.security.smime.SMimeSigned or iaik.security.smime.SignedContent!");
  }


  /**
   * Returns an ordered array of data flavors in which the data content
   * handler can present the content to the JavaBeans Activation Framework.
   */
  public DataFlavor[] getTransferDataFlavors() { 
      return new DataFlavor[] { flavor };
  }


  /**
   * Return a Java Object representing the content. The argument is the
   * DataFlavor specifying the desired type of Java object.
   *
   * @param dataFlavor  the requested type
   * @param dataSource  the data source holding the content
   * @exception IOException  if any errors occur
   */
  public Object getTransferData(DataFlavor dataFlavor, DataSource dataSource)
      throws IOException {
    if (!flavor.equals(dataFlavor)) {
      return null;
    } else
      return getContent(dataSource);
  }

  
  /**
   * Constructs an appropriate content object.<p>
   * Throws an IOException if an object can not be constructed for
   * any reason.
   *
   * @param    dataSource    the data source holding the content.
   **/
  public Object getContent(DataSource dataSource)  
      throws IOException {
    return new SignedContent(dataSource);
  }
}
