/*
 * Runs SMimeSigned.writeTo on its own thread so a reader on another thread can consume the output
 * through a pipe. Closing the output lets that reader reach end of stream. An IOException is kept
 * for getException instead of being thrown.
 */
package demo.smime;

import iaik.security.smime.SMimeSigned;

import java.io.IOException;
import java.io.OutputStream;

class Writer
  extends Thread
{
  Exception exception;
  OutputStream output;
  SMimeSigned signed;

  public void run()
  {
    try {
      signed.writeTo(output);
      output.close();
    } catch (IOException ex) {
      exception = ex;
      System.out.println("Writer exception: " + exception);
    }
  }

  public Exception getException()
  {
    return exception;
  }

  public Writer(SMimeStream owner, SMimeSigned signed, OutputStream output)
  {
    super("Writer");
    this.signed = signed;
    this.output = output;
  }
}
