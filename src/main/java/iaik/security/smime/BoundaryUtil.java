package iaik.security.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;

class BoundaryUtil
{

  public static void skipToNextBoundary(LineInputStream in, String boundary)
      throws IOException {

    String boundaryLine = new StringBuffer("--").append(removeTrailingSpaces(boundary)).toString();  
    String line;
    // skip preamble
    while (!boundaryLine.equals(removeTrailingSpaces(line = in.readLine()))) {
      if (line == null)
        throw new IOException("Boundary not found: " + boundary);
    }    
  }
    
  /**
   * Removes spaces an tabs at the end of the specified value.
   *
   * @param value   the value to process
   * @return        the processed value
   */  
  public static String removeTrailingSpaces(String value) {
    if (value == null)
      return null;
    
    while (true) {
      int len = value.length();
      if (len == 0)
        return value;
      char c = value.charAt(len - 1);
      if ((c == ' ') || (c == '\t'))
        value = value.substring(0, len-1);
      else
        return value;
    }
  }


}
