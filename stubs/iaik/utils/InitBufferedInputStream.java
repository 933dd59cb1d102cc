/* Stand-in for the toolkit's stream that reads the given bytes first, then the stream. */
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class InitBufferedInputStream extends SequenceInputStream {

  public InitBufferedInputStream(InputStream in, byte[] init) {
    super(new ByteArrayInputStream(init), in);
  }
}
