/*
 * Stand-in for the toolkit's JCA provider: registers Bouncy Castle's provider first in the
 * list, which gives the digests, key generators and ciphers that the library asks for.
 */
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IAIK {

  public static void addAsProvider(boolean first) {
    Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
    if (first)
      Security.insertProviderAt(new BouncyCastleProvider(), 1);
    else
      Security.addProvider(new BouncyCastleProvider());
  }
}
