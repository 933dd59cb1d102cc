/* Stand-in for the toolkit's utilities that this project calls. */
package iaik.utils;

import java.io.IOException;
import java.util.Base64;

import org.bouncycastle.util.encoders.Hex;

public class Util {

  /** Waits for a key on standard input; returns at its end too. */
  public static void waitKey() throws IOException {
    System.out.println("Hit the <RETURN> key.");
    System.in.read();
  }

  /** Base64 in lines of 76 characters. */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getMimeEncoder().encode(data);
  }

  /** Hexadecimal digits. */
  public static String toString(byte[] data) {
    return Hex.toHexString(data);
  }
}
