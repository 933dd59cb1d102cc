/*
 * Stand-in for the toolkit's Base64 encoding stream: lines of 76 characters; flush writes the
 * pending bytes with padding.
 */
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.encoders.Base64;

public class Base64OutputStream extends FilterOutputStream {
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

  public Base64OutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
    pending.write(b);
    if (pending.size() == 57)
      flush();
  }

  public void flush() throws IOException {
    if (pending.size() > 0) {
      out.write(Base64.encode(pending.toByteArray()));
      out.write(new byte[] { '\r', '\n' });
      pending.reset();
    }
    out.flush();
  }
}
