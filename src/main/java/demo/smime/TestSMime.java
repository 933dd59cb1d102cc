/*
 * Primes the default SecRandom and creates the demo key store via SetupKeyStore when jce.keystore
 * is missing from the working directory. It then runs the SMimeStream tests. main registers the
 * IAIK provider first; any exception ends the run with a RuntimeException, so the success line
 * prints only after every test passes.
 */
package demo.smime;

import demo.keystore.KeyStoreConstants;
import demo.keystore.SetupKeyStore;

import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;
import iaik.utils.Util;

import java.io.File;
import java.io.IOException;

public class TestSMime
  implements KeyStoreConstants
{

  public
  void
  start()
    throws IOException
  {
    System.out.println("Initializing random number generator...");
    SecRandom.getDefault().nextInt();//init random number generator
    if (!new File(KS_FILENAME).exists()) {
      System.out.println("Can't find 'jce.keystore'!");
      System.out.println("Create new keystore...");
      SetupKeyStore.start();
    }
    (new SMimeStream()).start();
  }

  public static
  void
  main(String[] args)
    throws IOException
  {
    IAIK.addAsProvider(true);

    try {
      new TestSMime().start();
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException();
    }

    System.out.println("All tests O.K.!!!");
    Util.waitKey();
  }

}
