/*
 * Writes a MIME message to a stream on its own thread, then closes the stream so a piped reader
 * sees the end. Failures are printed and kept for getException instead of being thrown.
 */
package iaik.security.smime;

import java.io.OutputStream;

import javax.mail.internet.MimeMessage;

class WriterThread extends Thread
{
  MimeMessage msg;

  OutputStream out;

  Exception ex;


  public void
      run()
  {
    try
    {
      msg.writeTo(out);
      out.close();
    }
    catch (Exception ex)
    {
      this.ex = ex;
      System.out.println("Writer exception: " + ex);
    }
  }


  public Exception
      getException()
  {
    return ex;
  }


  public
      WriterThread(MimeMessage msg, OutputStream out)
  {
    super("Writer");
    this.msg = msg;
    this.out = out;
  }

}
