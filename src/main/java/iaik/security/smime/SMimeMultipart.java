package iaik.security.smime;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * A Multipart that contains MIME body parts.
 * This class extends the MimeMultipart class and overrides the
 * <EM>updateHeaders()</EM> method so that it is accessible within
 * this package.
 */
public class SMimeMultipart extends MimeMultipart
{

    /**
     * Update MIME headers for this multipart, based on the contents of its
     * parts.
     */
    protected void updateHeaders() throws MessagingException
    {
        // delegate to superclass update
        super.updateHeaders();
    }


    /**
     * Constructor that takes a DataSource.
     * This may provide a more efficient mechanism for reading
     * through multipart datasets directly from input streams.
     *
     * @param   datasource	   DataSource from where the multipart content
     * is read from.
     * @exception MessagingException if IO errors occured
     */
    public SMimeMultipart(DataSource datasource)
    throws MessagingException
    {
        super(datasource);
    }

    /**
     * Constructs an empty multipart of the given subtype.
     *
     * @see javax.mail.internet.MimeBodyPart#setContent(Multipart)
     */
    public SMimeMultipart(String subType)
    {
        super(subType);
    }

    /**
     * Empty constructor.
     *
     * @see javax.mail.internet.MimeBodyPart#setContent(Multipart)
     */
    public SMimeMultipart()
    {
        super();
    }

} // SMimeMultipart
