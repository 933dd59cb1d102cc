/* Stand-in for the toolkit's SMTP exception. */
package iaik.utils;

public class SmtpException extends Exception {
  public SmtpException(String message) {
    super(message);
  }
}
