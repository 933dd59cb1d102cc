/* Stand-in for the toolkit's exception for PKCS structures that can't be parsed. */
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {
  public PKCSParsingException(String message) {
    super(message);
  }
}
