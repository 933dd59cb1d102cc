/*
 * Turns the lines of a LineInputStream into one byte stream that ends just before the line equal
 * to "--" plus the boundary, or at the end of the input. Each read that finds the buffer empty
 * pulls one more line into it. It then hands out buffered bytes, so a caller may get less than it
 * asked for. Once the end is reached, every later bulk read returns -1.
 */
package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.IOException;

class BoundaryInputStream extends FilterInputStream
{
  private static final byte[] CRLF = {'\r', '\n'};
  private boolean atEnd;
  private boolean first = true;
  private byte[] buffer = new byte[1024];
  private int offset;
  private int count;
  private String boundaryLine;

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (count <= 0)
    {
      if (atEnd)
        return -1;
      String line = ((LineInputStream) in).readLine();
      if (line == null || line.equals(boundaryLine))
      {
        atEnd = true;
        return -1;
      }
      // A CRLF goes before every line except the first, so the line break in front of the boundary
      // line is never returned; lines "a", "b", "--X" yield "a\r\nb".
      if (!first)
        append(CRLF);
      first = false;
      append(line.getBytes());
    }

    // With 5 bytes buffered and len 3, this returns 3 and keeps 2 for the next call.
    int bytesRead = (count > len) ? len : count;
    System.arraycopy(buffer, offset, b, off, bytesRead);
    count -= bytesRead;
    offset += bytesRead;
    return bytesRead;
  }

  private void append(byte[] ba)
  {
    if (count == 0)
      offset = 0;
    int len = ba.length;
    if (offset + count + len > buffer.length)
    {
      byte[] newbuf = new byte[(buffer.length + len) * 2];
      System.arraycopy(buffer, offset, newbuf, offset, count);
      buffer = newbuf;
    }
    System.arraycopy(ba, 0, buffer, offset + count, len);
    count += len;
  }

  BoundaryInputStream(LineInputStream in, String boundary)
  {
    super(in);
    this.boundaryLine = "--" + boundary;
  }
}
