/* Stand-in for the toolkit's PKCS#7 ContentInfo: the content type and the [0] content. */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.pkcs.PKCSException;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

/**
 * Only SignedData or EnvelopedData content can be wrapped here, unlike the toolkit's class, which
 * takes any content stream.
 */
public class ContentInfoStream {
  SignedDataStream signedData;
  EnvelopedDataStream envelopedData;

  public ContentInfoStream(SignedDataStream signedData) {
    this.signedData = signedData;
  }

  public ContentInfoStream(EnvelopedDataStream envelopedData) {
    this.envelopedData = envelopedData;
  }

  public ASN1Object toASN1Object() throws PKCSException {
    if (signedData != null)
      return ASN1Object.raw(new ContentInfo(CMSObjectIdentifiers.signedData,
                                            signedData.toASN1Object().toASN1()));
    return ASN1Object.raw(new ContentInfo(CMSObjectIdentifiers.envelopedData,
                                          envelopedData.toASN1Object().toASN1()));
  }
}
