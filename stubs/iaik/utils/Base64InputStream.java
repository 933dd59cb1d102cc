/*
 * Stand-in for the toolkit's Base64 decoding stream: the JDK's MIME decoder, which passes over
 * line breaks and reads its source only as far as the bytes asked for need.
 */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class Base64InputStream extends FilterInputStream {

  public Base64InputStream(InputStream in) {
    super(Base64.getMimeDecoder().wrap(in));
  }
}
