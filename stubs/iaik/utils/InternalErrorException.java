/* Stand-in for the toolkit's unchecked wrapper of errors that should never occur. */
package iaik.utils;

public class InternalErrorException extends RuntimeException {

  public InternalErrorException(Throwable cause) {
    super(cause);
  }
}
