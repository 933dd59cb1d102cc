/* Stand-in for the toolkit's random number generator: the JDK's SecureRandom. */
package iaik.security.random;

import java.security.SecureRandom;

public class SecRandom {
  private static final SecureRandom DEFAULT = new SecureRandom();

  public static SecureRandom getDefault() {
    return DEFAULT;
  }
}
