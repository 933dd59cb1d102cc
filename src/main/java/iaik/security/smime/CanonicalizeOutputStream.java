/*
 * Converts line endings to CR LF as bytes pass through: a lone LF gets a CR before it, a lone CR
 * gets an LF after it, and an existing CR LF passes unchanged. lastByte and skipNextLf carry state
 * across write calls. A CR ending one call makes this filter emit the LF at once, and an LF
 * opening the next call is then dropped instead of being doubled.
 */
package iaik.security.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CanonicalizeOutputStream
    extends FilterOutputStream {

  private boolean skipNextLf = false;

  private int lastByte;

  /**
   * Example with lastByte 0: "a\nb" writes "a", a CR, then "\nb", giving "a\r\nb". "a\r" writes
   * "a", CR, LF and sets skipNextLf, so a following "\nx" skips its leading LF.
   */
  public void write(byte b[], int off, int len) throws IOException {
    int i = 0;
    int last = 0;
    while (true) {
      if (i >= len) {
        out.write(b, off + last, len - last);
        if (len > 0 && b[off + len - 1] != 0x0d) {
          skipNextLf = false;
          lastByte = b[off + len - 1];
        }
        return;
      }

      byte current = b[off + i];
      if (current == 0x0a) {
        if ((i == 0) && (lastByte == 0x0a) && skipNextLf) {
          /* LF of a CR LF already written by the previous write: */
          last++;
          skipNextLf = false;
        } else {
          skipNextLf = false;
          if (i > 0)
            lastByte = b[off + i - 1];
          if (lastByte != 0x0d) {
            /* insert a CR: */
            out.write(b, off + last, i - last);
            out.write(0x0d);
            last = i;
          }
        }
      } else if (current == 0x0d) {
        int skip = 0;
        skipNextLf = false;
        out.write(b, off + last, i - last);
        out.write(0x0d);
        lastByte = 0x0a;

        /* insert a LF: */
        i++;
        if (i < len) {
          if (b[off + i] != 0x0a) {
            out.write(0x0a);
            i--;
            skip = 1; //CR already written, continue after it
          }
        } else {
          out.write(0x0a);
          skipNextLf = true;
        }
        last = i + skip;
      }
      i++;
    }
  }

  public void write(int b)
      throws IOException {
    if (b == 0x0a) {
      if (skipNextLf)
        skipNextLf = false;
      else if (lastByte != 0x0d) {
        out.write(0x0d);
        out.write(b);
        lastByte = b;
      }
    } else {
      skipNextLf = false;
      out.write(b);
      if (b == 0x0d) {
        out.write(0x0a);
        skipNextLf = true; //possible LF of CR LF
        lastByte = 0x0a;
      } else
        lastByte = b;
    }
  }

  CanonicalizeOutputStream(OutputStream out) {
    super(out);
  }

}
