/* Stand-in for the toolkit's crypto utilities. */
package iaik.utils;

import java.util.Arrays;

public class CryptoUtils {

  public static boolean equalsBlock(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }
}
