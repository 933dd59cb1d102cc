package iaik.security.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.EncryptedContentInfoStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.random.SecRandom;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * This class represents a <EM>EnvelopedData</EM> message acording to the
 * Cryptographic Message Syntax Standard (PKCS #7).
 *
 */
public class SMimeEncrypted extends EnvelopedDataStream {


/**
 * Writes this SMimeEncrypted object to an OutputStream.
 * The written data can directly be inserted into an S/MIME
 * mail. <b>Note:</b> the application/moz-encoding is not used yet.
 *
 * @param stream the stream where the SMimeEncrypted object is to be
 * written to.
 * @exception IOException if a problem occures.
 */
public void writeTo(OutputStream stream) throws IOException
{
    try {
      DerCoder.encodeTo(
          new ContentInfoStream(this).toASN1Object(), stream);
    } catch (PKCSException ex) {
      throw new IOException(ex.toString());
    }
} // writeTo


/**
 * Returns the DER encoding of this SMimeEncrypted object.
 *
 * @return The DER encoding of this SMimeEncrypted object.
 * @exception SMimeException if the encoding fails.
 */
public byte[] toByteArray() throws SMimeException
{
    try {
      return DerCoder.encode(
          new ContentInfoStream(this).toASN1Object());
    } catch (PKCSException ex) {
      throw new SMimeException(ex.toString());
    }

} // toByteArray


/**
 * Returns the DER encoded ASN.1 object of this <EM>ContentInfo</EM>
 * object.
 *
 * @return The DER encoded ASN.1 object of this SMimeEncrypted object.
 * @exception PKCSException the wrapped exception.
 */
public ASN1Object toASN1Object() throws PKCSException
{
    return super.toASN1Object(2048);
}


/**
 * The symmetric key is initialized with AlgorithmID ai, the specified
 * keySize and some random init vector.
 *
 * @param ai the encryption <CODE>AlgorithmID</CODE>
 * @param keySize the length of the symmetric key in bits.
 * @exception NoSuchAlgorithmException if no implementation for a newly
 * created SecretKey exists.
 */
private void initSymmetricKey(AlgorithmID ai, int keySize)
  throws NoSuchAlgorithmException
{
    // create random
    SecureRandom random = SecRandom.getDefault();

    // create a SecretKey for the encryption
    String algName = ai.getImplementationName();
    int slashPos = algName.indexOf('/');
    algName = algName.substring(0,slashPos);
    KeyGenerator keyGenerator = KeyGenerator.getInstance(algName);

    // the default for iv is 8 random bytes
    byte[] iv = new byte[8];

    int rc2ParameterVersion = 58;
    // some code for rc2
    if (ai.equals(AlgorithmID.rc2_CBC)) {
        switch (keySize) {
            case 40: rc2ParameterVersion = 160;
            break;
            case 64: rc2ParameterVersion = 120;
            break;
            default: keySize = 128; // default to 128 bits for RC2
            break;
        }
    }
    keyGenerator.init(keySize);
    symmetric_key = keyGenerator.generateKey();
    AlgorithmParameterSpec params;
    // init vector according to S/MIME standard
    random.nextBytes(iv);

    if (ai.equals(AlgorithmID.rc2_CBC)) {
      // set algorithm parameter in its ASN1 representation
      ConstructedType parameter = new SEQUENCE();
      parameter.addComponent(new INTEGER(rc2ParameterVersion));
      parameter.addComponent(new OCTET_STRING(iv));
      ai.setParameter(parameter);
      params = new RC2ParameterSpec(keySize, iv);
    }
    else
    if (ai.equals(AlgorithmID.des_EDE3_CBC) || ai.equals(AlgorithmID.des_CBC)) {
      // set algorithm parameter in its ASN1 representation
      ASN1Object parameter = new OCTET_STRING(iv);
      ai.setParameter(parameter);
      params = new IvParameterSpec(iv);
    }
    else
        throw new NoSuchAlgorithmException("No implementation for: " +
                                                  ai.getName());
    try {
      super.encrypted_content_info.setupCipher(ai, symmetric_key, params);
    } catch (InvalidKeyException ike) {	// should never occure
      throw new InternalErrorException(ike);
    } catch (InvalidAlgorithmParameterException algex) { // should never happen
      throw new InternalErrorException(algex);
    }

} // initSymmetricKey

/**
 * Returns the content encryption algorithm used for this
 * S/MIME object.
 *
 * @return the content encryption algorithm used for this
 * S/MIME object.
 */
public AlgorithmID getEncryptionAlgorithm()
{
    return super.encrypted_content_info.getContentEncryptionAlgorithm();
}

/**
 * Decrypts the symmetric key with the given private key of the recipient
 * at the given index and sets up the cipher for content decryption.
 * For RC2 the length of the decrypted key in bits is returned, for
 * triple DES 168 and for DES 56.
 *
 * @param key the private key of the recipient.
 * @param index the index of the recipient info.
 * @return the symmetric key size in bits.
 * @exception InvalidKeyException if the private key is invalid.
 * @exception SMimeException if the symmetric key cannot be decrypted.
 */
public int decryptSymmetricKey(PrivateKey key, int index)
  throws InvalidKeyException, SMimeException
{
    try {
      Key secretKey = ((RecipientInfo) super.recipient_infos.
        elementAt(index)).decryptKey(key);
      AlgorithmID contentEncryptionAI_ =
          super.encrypted_content_info.getContentEncryptionAlgorithm();
      AlgorithmParameterSpec ai_parameterSpec = null;
      int keySize = 0;
      if (contentEncryptionAI_.equals(AlgorithmID.rc2_CBC)) {
        // get length of key in bits
        keySize = secretKey.getEncoded().length * 8;
        ASN1Object parameter = contentEncryptionAI_.getParameter();
        try {
          int rc2ParameterVersion = ((BigInteger)parameter.getComponentAt(0).
            getValue()).intValue();
          int effectiveKeySize;
          switch (rc2ParameterVersion) {
            case 58: effectiveKeySize = 128;
            break;
            case 120: effectiveKeySize = 64;
            break;
            case 160: effectiveKeySize = 40;
            break;
            default: throw new SMimeException("Invalid rc2ParameterVersion " +
                                            rc2ParameterVersion + " for S/Mime!");
          }
          ai_parameterSpec =
              new RC2ParameterSpec(effectiveKeySize,
                                  (byte[])parameter.getComponentAt(1).getValue());
        }
        catch (CodingException ce) {
          throw new SMimeException("Unable to parse algorithm parameters!");
        }
      } else if (contentEncryptionAI_.equals(AlgorithmID.des_EDE3_CBC)) {
        ASN1Object parameter = contentEncryptionAI_.getParameter();
        ai_parameterSpec = new IvParameterSpec((byte[])parameter.getValue());
        keySize = 168;
      } else if (contentEncryptionAI_.equals(AlgorithmID.des_CBC)) {
        ASN1Object parameter = contentEncryptionAI_.getParameter();
        ai_parameterSpec = new IvParameterSpec((byte[])parameter.getValue());
        keySize = 56;
      } else
          throw new SMimeException("Unknown encryption algorithm: " +
                                   contentEncryptionAI_.getName());
      // init cipher with secret key and parameters
      super.encrypted_content_info.setupCipher(secretKey, ai_parameterSpec);
      return keySize;
    } catch (InvalidKeyException ike) {
      throw ike;
    }
    catch (Exception ex) {
      throw new SMimeException("Unable to decrypt symmetric key.");
    }
}


/**
 * Decodes data into this EnvelopedData object.
 *
 * @param inputStream the stream from where the DER encoding is decoded.
 * @exception IOException if a decoding error occures.
 */
public void decode(InputStream inputStream)
throws IOException
{
    if (!(inputStream instanceof DerInputStream)) {
      inputStream = new DerInputStream(inputStream);
    }

    DerInputStream sequence = ((DerInputStream)inputStream).readSequence();

    // first part is content type;
    ObjectID PKCS7Type =
      sequence.readObjectID();
    if (!PKCS7Type.equals(ObjectID.pkcs7_envelopedData))
      throw new IOException("Content type not EnvelopedData!");

    DerInputStream content = sequence.readContextSpecific();

    try {
      super.decode(content);
    } catch (PKCSParsingException ex) {
      throw new IOException("Error parsing enveloped data!");
    }
}


/**
 * Adds a recipient to this EnvelopedData object.
 *
 * @param recipientCertificate the recipient's <EM>certificate</EM>
 * for identification and 'en'cryption of the symmetric key.
 * @param ai the <EM>AlgorithmID</EM> of the algorithm used for
 * 'en'cryption of the symmetric key with recipientCertificates
 * public key.
 * @exception NoSuchAlgorithmException if no implementation for the
 * specified algorithm is found.
 * @exception SMimeException if unable to encrypt symmetric key.
 */
public void addRecipient(X509Certificate recipientCertificate, AlgorithmID ai)
  throws NoSuchAlgorithmException, SMimeException
{
    RecipientInfo recipientInfo = new RecipientInfo(recipientCertificate, ai);

    try {
      recipientInfo.encryptKey(super.symmetric_key);
    } catch (PKCSException ex) {
      throw new SMimeException("Error encrypting symmetric key!");
    }
    addRecipientInfo(recipientInfo);

} // addRecipient


/**
 * This constructor creates an S/MIME encrypted object. The encrypted content
 * will be initialized with the specified content.
 *
 * @param content an array containing the content.
 * @param ai the <EM>AlgorithmID</EM> of the algorithm used for
 * 'en'cryption of the content. The symmetric key will also be bound to this
 * algorithm.
 * @param keySize the length of the secret key in bits.
 * @exception NoSuchAlgorithmException if ai not supported.
 */
public SMimeEncrypted(byte[] content, AlgorithmID ai, int keySize)
  throws NoSuchAlgorithmException
{
    this(new ByteArrayInputStream(content), ai, keySize);
}


/**
 * This constructor creates an S/MIME encrypted object. The encrypted content
 * will be initialized with the specified input stream.
 *
 * @param contentStream input stream containing the content.
 * @param ai the <EM>AlgorithmID</EM> of the algorithm used for
 * 'en'cryption of the content. The symmetric key will also be bound to this
 * algorithm.
 * @param keySize the length of the secret key in bits.
 * @exception NoSuchAlgorithmException if ai not supported.
 */
public SMimeEncrypted(InputStream contentStream, AlgorithmID ai, int keySize)
  throws NoSuchAlgorithmException
{
    super.encrypted_content_info = new EncryptedContentInfoStream(ObjectID.pkcs7_data,
                                                contentStream);
    initSymmetricKey(ai, keySize);

}


/**
 * This constructor creates an SMimeEncrypted object by deserializing the
 * specified data.
 *
 * @param inputStream the input stream to read the encoded S/MIME data from.
 * @exception IOException if an IO-error occures.
 */
public SMimeEncrypted(InputStream inputStream)
  throws IOException
{
    decode(inputStream);
}


} // class SMimeEncrypted
