package demo.smime;

import iaik.security.provider.IAIK;

import org.junit.Test;

public class TestSMimeTest {

  /** The program's round trips: implicit and explicit signing, enveloping, both at once. */
  @Test
  public void roundTripsPass() throws Exception {
    IAIK.addAsProvider(true);
    new TestSMime().start();
  }
}
