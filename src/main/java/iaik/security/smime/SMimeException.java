package iaik.security.smime;

/**
 * Signals an error while creating or reading an S/MIME object.
 */
public class SMimeException extends Exception {

  /**
   * Creates an SMimeException with the given message.
   *
   * @param message the detail message.
   */
  public SMimeException(String message) {
    super(message);
  }
}
