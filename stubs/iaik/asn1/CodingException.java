/* Stand-in for the toolkit's ASN.1 coding exception. */
package iaik.asn1;

public class CodingException extends Exception {
  public CodingException(String message) {
    super(message);
  }
}
