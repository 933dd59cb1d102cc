package iaik.security.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class represents a <EM>SignedData</EM> message acording to the
 * Cryptographic Message Syntax Standard (PKCS #7).
 *
 */
public class SMimeSigned extends SignedDataStream {

    SMimeBodyPart bodyPart;

    int flags;

    /**
     * digest algorithm used for new signers
     */
    AlgorithmID digestAlgorithm = AlgorithmID.sha;

    /**
     * Writes this SMimeSigned object to an OutputStream. A pending
     * body part is written first.
     * The written data can directly be inserted into an S/MIME
     * mail. <b>Note:</b> the application/moz-encoding is not used yet.
     *
     * @param stream the stream where the SMimeSigned object is to be
     * written to.
     * @exception IOException if a problem occures.
     */
    public void writeTo(OutputStream stream)
    throws IOException
    {
        try {
            if (bodyPart != null) {
                bodyPart.writeTo(stream);
                bodyPart = null;
            }

            DerCoder.encodeTo(
                new ContentInfoStream(this).toASN1Object(),
                stream);
        }
        catch(Exception exc) {
            throw new IOException(exc.toString());
        }

    }

    /**
     * Verify the signature on this SignedData object using the
     * corresponding public key.
     *
     * @exception SignatureException if signature verification fails.
     */
    public void verify(PublicKey key)
    throws SignatureException
    {
        super.verify(key, flags);
    }

    /**
     * Verfify the signature on this SignedData object using the
     * certificates contained in this SignedData object.
     *
     * @see #verify(PublicKey key)
     * @return the certificate which was used for signature verification.
     * @exception SignatureException if signature verification fails.
     */
    public X509Certificate verify()
    throws SignatureException
    {
        return super.verify(flags);
    }


    /**
     * Returns a string representation of this class. This string
     * consists of the mode and some descriptive information
     * about this SMime Object.
     *
     * @return a string representation of this class.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("mode: ");
        if (mode == IMPLICIT)
            sb.append("implicit\n");
        else sb.append("explicit\n");

        sb.append(super.toString() + "\n\n");
        return sb.toString();
    }

    /**
     * Returns the DER encoding of this SMimeSigned object.
     *
     * @return The DER encoding of this SMimeSigned object.
     * @exception PKCSException the wrapped exception.
     */
    public byte[] toByteArray()
    throws PKCSException
    {
        return (DerCoder.encode(
                new ContentInfoStream(this).toASN1Object()));
    }


    /**
     * Returns the DER encoded ASN.1 object of this <EM>ContentInfo</EM>
     * object.
     *
     * @return The DER encoded ASN.1 object of this SMimeSigned object.
     * @exception PKCSException the wrapped exception.
     */
    public ASN1Object toASN1Object()
    throws PKCSException
    {
        return super.toASN1Object(2048);
    }


    /**
     * Returns the mode (implicit/explicit) of the Signature.
     *
     * @return the signature mode.
     */
    public int getMode()
    {
        return super.mode;
    }


    /**
     * Decodes data into this SignedData object.
     *
     * @param inputStream the stream from where the DER encoding is decoded.
     * @exception IOException if a decoding error occures.
     */
    public void decode(InputStream inputStream)
    throws IOException
    {
        if (!(inputStream instanceof DerInputStream)) {
            inputStream=new DerInputStream(inputStream);
        }

        DerInputStream sequence = ((DerInputStream)inputStream).readSequence();

        // first part is content type;
        ObjectID PKCS7Type =
            sequence.readObjectID();
        if(!PKCS7Type.equals(ObjectID.pkcs7_signedData))
            throw new IOException("Content type not SignedData!");

        DerInputStream content = sequence.readContextSpecific();

        try {
            super.decode(content);
        } catch (PKCSParsingException ex) {
            throw new IOException("Unable to parse SignedData!");
        }
    }


    /**
     * Adds a signer to this SignedData object, with the contentType,
     * signingTime and S/MIME capabilities as authenticated attributes.
     */
    public void addSigner(PrivateKey key, IssuerAndSerialNumber isas)
    throws NoSuchAlgorithmException, SignatureException,
    InvalidKeyException
    {
        Attribute[] authenticatedAttributes = new Attribute[3];

        // 1.  Mandatory for S/Mime:
        // contentType Attribute
        Attribute contentTypeAttribute =
            new Attribute(ObjectID.contentType,
                        new ASN1Object [] { ObjectID.pkcs7_data });
        // add the attribute to authenticatedAttributes
        authenticatedAttributes[0] = contentTypeAttribute;

        // 2.
        // Define the signingTime
        ChoiceOfTime currentTime = new ChoiceOfTime();
        Attribute signingTimeAttribute =
            new Attribute(ObjectID.signingTime,
                new ASN1Object [] { currentTime.toASN1Object() });
        // add the attribute to authenticatedAttributes
        authenticatedAttributes[1] = signingTimeAttribute;

        // 3.
        // -- Symmetric Capabilities Attribute:
        //           SMIMECapabilities.  This attribute
        //           SHOULD be included as an authenticated attribute in all
        //           outgoing messages.
        ConstructedType smimeCaps = new SEQUENCE();
        ConstructedType smimeCaps_3des = new SEQUENCE();
        smimeCaps_3des.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
        smimeCaps.addComponent(smimeCaps_3des);
        ConstructedType smimeCaps_128bitRC2 = new SEQUENCE();
        smimeCaps_128bitRC2.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        smimeCaps_128bitRC2.addComponent(new INTEGER(128));
        smimeCaps.addComponent(smimeCaps_128bitRC2);
        ConstructedType smimeCaps_64bitRC2 = new SEQUENCE();
        smimeCaps_64bitRC2.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        smimeCaps_64bitRC2.addComponent(new INTEGER(64));
        smimeCaps.addComponent(smimeCaps_64bitRC2);
        ConstructedType smimeCaps_40bitRC2 = new SEQUENCE();
        smimeCaps_40bitRC2.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
        smimeCaps_40bitRC2.addComponent(new INTEGER(40));
        smimeCaps.addComponent(smimeCaps_40bitRC2);
        ConstructedType smimeCaps_des = new SEQUENCE();
        smimeCaps_des.addComponent(AlgorithmID.des_CBC.getAlgorithm());
        smimeCaps.addComponent(smimeCaps_des);
        Attribute smimeCapsAttribute =
            new Attribute(ObjectID.symmetricCapabilities,
                        new ASN1Object [] {smimeCaps});

        authenticatedAttributes[2] = smimeCapsAttribute;

        // SET signerInfo
        SignerInfo signerInfo;
        signerInfo = new SignerInfo(isas, digestAlgorithm, key);
        signerInfo.setAuthenticatedAttributes(authenticatedAttributes);
        // add the new signer
        addSignerInfo(signerInfo);
    }


    /**
     * This constructor creates an S/MIME signed object from the
     * specified content.
     *
     * @param content an array containing the content.
     * @param mode the signature mode (implicit or explicit).
     * @exception IOException if creating the object fails.
     */
    public SMimeSigned(byte[] content, int mode)
    throws IOException
    {
        this(new ByteArrayInputStream(content), mode);
    }

    /**
     * This constructor creates an S/MIME signed object from the
     * specified stream.
     *
     * @param contentStream input stream containing the content to be
     * signed.
     * @param digestAlgorithmIdentifiers the AlgorithmIDs (from package
     * iaik.asn1.structures) of the message digest algorithms used for signing.
     * @exception IOException if creating the object fails.
     */
    public SMimeSigned(InputStream contentStream, AlgorithmID[]
    digestAlgorithmIdentifiers)
    throws IOException
    {
        super(contentStream, digestAlgorithmIdentifiers);
    }


    /**
     * This constructor creates an S/MIME signed object so that the
     * signature can be added by calling <EM>addSigner()</EM>.
     *
     * @param contentStream input stream containing the content to be
     * signed.
     * @param mode the signature mode (implicit or explicit).
     * @exception IOException if creating the object fails.
     */
    public SMimeSigned(InputStream contentStream, int mode)
    throws IOException
    {
        super(contentStream, mode);
    }

    /**
     * This constructor creates an SignedData object by deserializing the
     * specified data.
     *
     * @param inputStream the input stream to read the encoded S/MIME data from.
     * @exception IOException if an IO-error occures.
     */
    public SMimeSigned(InputStream inputStream)
    throws IOException
    {
        decode(inputStream);
    }

} // class SMimeSigned
