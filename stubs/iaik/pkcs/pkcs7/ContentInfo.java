/* Stand-in for the toolkit's PKCS#7 ContentInfo of a SignedData. */
package iaik.pkcs.pkcs7;

public class ContentInfo extends ContentInfoStream {

  public ContentInfo(SignedData signedData) {
    super(signedData);
  }
}
