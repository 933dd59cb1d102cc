/* Stand-in for the toolkit's PKCS exception. */
package iaik.pkcs;

public class PKCSException extends Exception {
  public PKCSException(String message) {
    super(message);
  }
}
