/* Stand-in for the toolkit's stream copier. */
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {
  InputStream in;
  OutputStream out;

  public StreamCopier(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  public void copyStream() throws IOException {
    in.transferTo(out);
    out.flush();
  }
}
